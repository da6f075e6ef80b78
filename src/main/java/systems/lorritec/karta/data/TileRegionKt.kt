/*
 * Builds tile regions from a corner and a pixel size, and tests whether two regions overlap by
 * computing their intersection rectangle.
 */
package systems.lorritec.karta.data

import androidx.compose.ui.unit.IntOffset
import kotlin.math.max
import kotlin.math.min

/**
 * The size is truncated to whole pixels before adding, so corner (10,20) with size 5.7 by 3.2
 * gives bottom-right (15,23).
 */
fun defineTileRegion(topLeft: IntOffset, dimensions: PxSize) = TileRegion(
    topLeft = topLeft,
    bottomRight = IntOffset(
        x = topLeft.x + dimensions.width.value.toInt(),
        y = topLeft.y + dimensions.height.value.toInt()
    )
)

fun TileRegion.intersects(other: TileRegion): Boolean {
    val topLeftIntersection = IntOffset(
        x = max(this.topLeft.x, other.topLeft.x),
        y = max(this.topLeft.y, other.topLeft.y)
    )
    val bottomRightIntersection = IntOffset(
        x = min(this.bottomRight.x, other.bottomRight.x),
        y = min(this.bottomRight.y, other.bottomRight.y)
    )
    // Only an inverted intersection counts as disjoint, so regions sharing just an edge, like x
    // 0..10 and 10..20, still intersect.
    return !(
            bottomRightIntersection.x < topLeftIntersection.x ||
            bottomRightIntersection.y < topLeftIntersection.y
    )
}
