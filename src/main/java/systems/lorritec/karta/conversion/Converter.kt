package systems.lorritec.karta.conversion

import androidx.compose.ui.unit.IntOffset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import systems.lorritec.karta.data.BoundingBox
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.TileRegion
import systems.lorritec.karta.data.defineTileRegion
import systems.lorritec.karta.kartaTileSize

/**
 * Equatorial radius of the WGS84 ellipsoid, used by Web Mercator.
 */
const val earthRadiusMeters = 6378137.0

const val radiansToDegrees = 180 / PI

/**
 * Places coordinates in the current view: center is the fractional tile coordinate at the view's
 * centre, at the given zoom level.
 */
class Converter(
    val viewingBoundingBox: BoundingBox,
    val viewSize: PxSize,
    val center: DoubleOffset,
    val zoom: Int,
) {
    /** The view's own pixel region. */
    val tileRegion: TileRegion = defineTileRegion(IntOffset.Zero, viewSize)

    /** The point's pixel position in the view; longitudes are not wrapped here. */
    fun convertToOffset(coordinates: Coordinates): IntOffset {
        val tile = convertToTileCoordinates(zoom, coordinates) - center
        return IntOffset(
            (tile.x * kartaTileSize.value + viewSize.halfWidth.value).toInt(),
            (tile.y * kartaTileSize.value + viewSize.halfHeight.value).toInt(),
        )
    }

    /** Whether the point lies in the view, widened on every side by the extension. */
    fun insideView(coordinates: Coordinates, extension: PxSize?): Boolean {
        val (x, y) = convertToOffset(coordinates)
        val width = extension?.width?.value?.toInt() ?: 0
        val height = extension?.height?.value?.toInt() ?: 0
        return x in tileRegion.topLeft.x - width..tileRegion.bottomRight.x + width
                && y in tileRegion.topLeft.y - height..tileRegion.bottomRight.y + height
    }

    /** Web Mercator at the view centre's latitude. */
    fun metersToPixels(meters: Float): Float {
        val latitude = convertToLatLong(zoom, center).latitude / radiansToDegrees
        val metersPerPixel = cos(latitude) * 2 * PI * earthRadiusMeters / (kartaTileSize.value * 2.0.pow(zoom))
        return (meters / metersPerPixel).toFloat()
    }
}
