/*
 * Converts between latitude/longitude and fractional Web Mercator tile coordinates at a zoom
 * level, where each axis spans 2^zoom tiles and y grows southward, and wraps longitudes into the
 * range above -180 up to 180.
 */
package systems.lorritec.karta.conversion

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DoubleOffset

// Converts a fractional tile offset at the given zoom level to latitude/longitude (Web Mercator)
fun convertToLatLong(zoom: Int, tileOffset: DoubleOffset): Coordinates {
    val numberOfTiles = 1.shl(zoom)
    // Inverse Mercator: y at the top edge (0) gives atan(sinh(PI)), about 85.05 degrees, and y at
    // n/2 gives latitude 0.
    val latRadians = atan(sinh(PI * (1 - (2 * (tileOffset.y / numberOfTiles)))))
    val latitude = latRadians * 180 / PI
    val longitude = (tileOffset.x / numberOfTiles * 360) - 180
    return Coordinates(latitude, longitude)
}

fun Coordinates.wrapLongitude(): Coordinates {
    var wrappedLongitude = longitude
    // Leaves -180 mapped to 180; for example 190 becomes -170 and -540 becomes 180.
    while (wrappedLongitude <= -180.0) {
        wrappedLongitude += 360.0
    }
    while (wrappedLongitude > 180.0) {
        wrappedLongitude -= 360
    }
    return Coordinates(latitude, wrappedLongitude)
}

// Converts latitude/longitude to a fractional tile offset at the given zoom level (Web Mercator)
fun convertToTileCoordinates(zoom: Int, coordinates: Coordinates): DoubleOffset {
    val latitudeRads = PI * (coordinates.latitude / 180.0)
    val secLatitude = 1.0 / cos(latitudeRads)
    val tanLatitude = tan(latitudeRads)

    val numberOfTiles = 1.shl(zoom)
    // Longitude -180 maps to x 0 and 180 to x n, so at zoom 1 longitude 0 gives x 1.
    val x = (coordinates.longitude + 180.0) / 360 * numberOfTiles
    val logval = ln(tanLatitude + secLatitude)
    val y = (1 - logval / PI) * numberOfTiles / 2
    return DoubleOffset(x, y)
}
