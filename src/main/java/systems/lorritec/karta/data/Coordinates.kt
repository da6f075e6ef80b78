/*
 * Latitude and longitude pair with component-wise addition and subtraction operators.
 */
package systems.lorritec.karta.data

data class Coordinates(val latitude: Double, val longitude: Double) {
    /**
     * The receiver is subtracted from the argument, so (1, 1) - (3, 5) gives (2, 4).
     */
    operator fun minus(other: Coordinates): Coordinates =
        Coordinates(other.latitude - latitude, other.longitude - longitude)

    operator fun plus(other: Coordinates): Coordinates =
        Coordinates(other.latitude + latitude, other.longitude + longitude)
}
