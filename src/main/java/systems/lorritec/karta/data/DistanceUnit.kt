/*
 * Names the two units a distance is given in: meters or pixels.
 */
package systems.lorritec.karta.data

enum class DistanceUnit {
    METERS,
    PIXELS,
}
