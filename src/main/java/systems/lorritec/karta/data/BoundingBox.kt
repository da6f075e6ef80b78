/*
 * Rectangle from two corners with lazily cached latitude and longitude spans.
 */
package systems.lorritec.karta.data

data class BoundingBox(
    val topLeft: Coordinates,
    val bottomRight: Coordinates,
) {
    /**
     * Raw topLeft minus bottomRight, so latitudes 10 and 4 give 6.
     */
    val deltaLatitude by lazy { topLeft.latitude - bottomRight.latitude }
    val deltaLongitude by lazy { topLeft.longitude - bottomRight.longitude }
}
