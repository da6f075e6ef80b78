package systems.lorritec.karta.input

import androidx.compose.ui.geometry.Offset
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.TileRegion

/**
 * Where the pointer is: the map point under it and its pixel position in the view.
 */
data class PointerPosition(
    val coordinates: Coordinates,
    val offset: Offset,
)

internal val outsideScreen = PointerPosition(
    coordinates = Coordinates(Double.NaN, Double.NaN),
    offset = Offset(Float.NaN, Float.NaN),
)

/**
 * Only this exact instance counts; another position built from NaN values does not.
 */
internal fun PointerPosition.isOutsideScreen(): Boolean = this === outsideScreen

internal fun PointerPosition.isInside(tileRegion: TileRegion): Boolean {
    val (x, y) = offset
    // Both region bounds are inclusive, and offsets are truncated toward zero first.
    return (tileRegion.topLeft.x..tileRegion.bottomRight.x).contains(x.toInt())
            && (tileRegion.topLeft.y..tileRegion.bottomRight.y).contains(y.toInt())
}
