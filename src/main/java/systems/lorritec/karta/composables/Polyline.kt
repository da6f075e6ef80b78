/*
 * Draws a map polyline or polygon with Compose. Each coordinate is converted to a screen offset by
 * the current converter, and the offsets are joined into one Path and an integer bounding box. A
 * solid fill paints the path directly. A pattern fill is drawn once into an offscreen bitmap the
 * size of the box, then drawn at the box's top-left and clipped to the path. The outline is
 * stroked afterwards in its own Canvas, so it lies on top of the fill. EditablePolyline draws the
 * same shape and adds one selectable, movable marker per vertex, which reports moves to a setter
 * by index.
 */
package systems.lorritec.karta.composables

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.jetbrains.compose.resources.DrawableResource
import systems.lorritec.karta.base.LocalConverter
import systems.lorritec.karta.base.LocalZoom
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.FillPattern
import systems.lorritec.karta.data.TileRegion
import systems.lorritec.karta.data.intersects
import systems.lorritec.karta.resources.Res
import systems.lorritec.karta.resources.blueDot
import systems.lorritec.karta.resources.greenDot
import systems.lorritec.karta.selection.ItemSelectionState
import systems.lorritec.karta.selection.SelectionItem
import systems.lorritec.karta.selection.rememberSelectionContext

val blueDot: DrawableResource = Res.drawable.blueDot

val greenDot: DrawableResource = Res.drawable.greenDot

fun IntOffset.toOffset(): Offset {
    return Offset(this.x.toFloat(), this.y.toFloat())
}

@Composable
fun Polyline(
    coordsList: List<Coordinates>,
    strokeColor: Color = Color.Black,
    strokeWidth: Float = 1f,
    fillPattern: FillPattern? = null,
    closed: Boolean = false,
    pathEffect: PathEffect? = null
) {
    // Returning early is needed because the path and the bounding box both read offsets[0], which
    // would throw on an empty list.
    if (coordsList.isEmpty()) return

    val converter = LocalConverter.current
    val zoom = LocalZoom.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    // Convert coordinates to offsets whenever coordsList or the converter changes
    val offsets = remember(coordsList, converter) {
        // Each point is projected to an integer pixel position first, so all later geometry works
        // on whole-pixel values.
        coordsList.map { converter.convertToOffset(it).toOffset() }
    }

    // Outline path for stroke and clipping
    val path = remember(offsets, closed) {
        Path().apply {
            val (x, y) = offsets[0]
            moveTo(x, y)
            for (i in 1 until offsets.size) {
                val (lx, ly) = offsets[i]
                lineTo(lx, ly)
            }
            // Closing needs at least three points; with two, the closing segment would just
            // retrace the only edge.
            if (closed && offsets.size > 2) close()
        }
    }

    // Compute bounding box of the polyline
    val polylineBoundaries: TileRegion = remember(offsets) {
        // The conversion to int is exact because the offsets came from an IntOffset. For example,
        // the points (10,5), (3,20) and (7,8) give topLeft (3,5) and bottomRight (10,20).
        var minX = offsets[0].x.toInt()
        var minY = offsets[0].y.toInt()
        var maxX = minX
        var maxY = minY

        offsets.drop(1).forEach { offset ->
            minX = min(minX, offset.x.toInt())
            minY = min(minY, offset.y.toInt())
            maxX = max(maxX, offset.x.toInt())
            maxY = max(maxY, offset.y.toInt())
        }

        TileRegion(IntOffset(minX, minY), IntOffset(maxX, maxY))

    }

    // Rasterize a pattern inside the polyline's local bounds whenever the zoom level, coordinates or pattern change

    val patternBitmap: ImageBitmap? = remember(zoom.level, coordsList, fillPattern) {
        // A solid fill is drawn straight from the path, so it needs no bitmap.
        if (fillPattern == null || fillPattern is FillPattern.Solid) return@remember null
        // An ImageBitmap needs a positive size, so a flat shape such as a horizontal line, whose
        // height is 0, gets height 1. The box (3,5)-(10,20) gives a 7x15 bitmap.
        val w = (polylineBoundaries.bottomRight.x - polylineBoundaries.topLeft.x).coerceAtLeast(1)
        val h = (polylineBoundaries.bottomRight.y - polylineBoundaries.topLeft.y).coerceAtLeast(1)
        val bitmap = ImageBitmap(w, h)
        // Patterns are drawn in the bitmap's own space, starting at zero. The later drawImage at
        // the box's top-left moves them into map position.
        val localBounds = TileRegion(IntOffset.Zero, IntOffset(w, h))
        val canvas = androidx.compose.ui.graphics.Canvas(bitmap)
        CanvasDrawScope().draw(
            density,
            layoutDirection,
            canvas,
            androidx.compose.ui.geometry.Size(w.toFloat(), h.toFloat())
        ) {
            when (fillPattern) {
                is FillPattern.Hatched -> drawHatchLines(
                    localBounds,
                    fillPattern.color,
                    fillPattern.spacing,
                    fillPattern.angle,
                    fillPattern.strokeWidth
                )

                is FillPattern.Crossed -> {
                    // A crossed pattern is two hatch passes, the second rotated 90 degrees.
                    drawHatchLines(
                        localBounds,
                        fillPattern.color,
                        fillPattern.spacing,
                        fillPattern.angle,
                        fillPattern.strokeWidth
                    )
                    drawHatchLines(
                        localBounds,
                        fillPattern.color,
                        fillPattern.spacing,
                        fillPattern.angle + 90f,
                        fillPattern.strokeWidth
                    )
                }

                is FillPattern.Dotted -> drawDottedPattern(
                    localBounds,
                    fillPattern.color,
                    fillPattern.spacing,
                    fillPattern.radius
                )

                is FillPattern.Solid -> {}
            }
        }
        bitmap
    }

    // The polyline is not drawn when its box misses the converter's tile region. The path, bounds
    // and bitmap above are still computed and cached before this check.
    if (!converter.tileRegion.intersects(polylineBoundaries)) return

    // Filling
    fillPattern?.let {
        Canvas(modifier = Modifier) {
            if (it is FillPattern.Solid) {
                drawPath(path, it.color, it.alpha, Fill)
            } else {
                // For non-solid patterns, clip to polyline and draw the prepared bitmap
                patternBitmap?.let { bmp ->
                    // Align the bitmap to the polyline's top-left point
                    val left = polylineBoundaries.topLeft.x.toFloat()
                    val top = polylineBoundaries.topLeft.y.toFloat()
                    // The bitmap covers the whole bounding rectangle, so the clip keeps only the
                    // part inside the shape.
                    clipPath(path, ClipOp.Intersect) {
                        drawImage(bmp, Offset(left, top))
                    }
                }
            }
        }
    }

    // Outline
    Canvas(
        modifier = Modifier
    ) {
        // The pathEffect, for example a dash pattern, applies only to the outline, not to the
        // fill.
        drawPath(
            path,
            color = strokeColor,
            style = Stroke(width = strokeWidth, pathEffect = pathEffect)
        )
    }


}


@Composable
fun EditablePolyline(
    coordsList: List<Coordinates>,
    coordsSetter: (idx: Int, coords: Coordinates) -> Unit,
    strokeColor: Color = Color.Black,
    strokeWidth: Float = 1f,
    fillPattern: FillPattern? = null,
    closed: Boolean = false,
    pathEffect: PathEffect? = null,
    edgeContents: @Composable (ItemSelectionState) -> Unit = ComposableSingletonsPolyline.vertexDot
) {
    // All vertex markers share one selection context and are keyed by their index as a string.
    val selectionContext = rememberSelectionContext()

    Polyline(coordsList, strokeColor, strokeWidth, fillPattern, closed, pathEffect)

    coordsList.forEachIndexed { idx, coords ->
        SelectionItem(
            selectionContext, idx.toString()
        ) { istate ->
            MovableMarker(coords, { coordsSetter(idx, it) }, istate) {
                edgeContents(istate)
            }
        }
    }
}


// Helper: Draw straight hatch lines within given local bounds
fun DrawScope.drawHatchLines(
    bounds: TileRegion, color: Color, spacing: Float, angleDeg: Float, strokeWidth: Float
) {
    // The angle is converted from degrees to radians. (a, b) is the direction of each hatch line,
    // and (nx, ny) is perpendicular to it.
    val angleRad = (angleDeg * PI / 180.0).toFloat()
    val a = cos(angleRad)
    val b = sin(angleRad)
    // Normal to line direction
    val nx = -b
    val ny = a

    // Bounds of the region and its center
    val minX = bounds.topLeft.x.toFloat()
    val minY = bounds.topLeft.y.toFloat()
    val maxX = bounds.bottomRight.x.toFloat()
    val maxY = bounds.bottomRight.y.toFloat()
    val cx = (minX + maxX) / 2f
    val cy = (minY + maxY) / 2f

    // Large segment length to ensure coverage
    val diag = sqrt((maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY))
    // Every point of the box lies within half a diagonal of the center. Extending each line by
    // that much in both directions from its point on the normal therefore crosses the whole box at
    // any angle.
    val half = diag / 2f

    // We will iterate along the normal to generate parallel lines
    // Compute range using projection of region corners
    fun project(px: Float, py: Float): Float {
        return (px - cx) * nx + (py - cy) * ny
    }

    // Projecting the four corners onto the normal gives the range of line offsets that can touch
    // the box. For bounds 0..10 with angle 0, the projection is y-5, which gives a range of -5..5.
    val p0 = project(minX, minY)
    val p1 = project(maxX, minY)
    val p2 = project(minX, maxY)
    val p3 = project(maxX, maxY)
    val pMin = min(min(p0, p1), min(p2, p3))
    val pMax = max(max(p0, p1), max(p2, p3))

    val linePath = Path()
    // generate parallel lines from pMin to pMax stepping by spacing
    var t = floor(pMin / spacing) * spacing
    while (t <= pMax) {
        // point on normal line
        val qx = cx + nx * t
        val qy = cy + ny * t
        // Line direction vector
        val dx = a
        val dy = b
        // Start and end points of this hatch line
        val sx = qx - dx * half
        val sy = qy - dy * half
        val ex = qx + dx * half
        val ey = qy + dy * half
        linePath.moveTo(sx, sy)
        linePath.lineTo(ex, ey)
        t += spacing
    }

    // All hatch lines go into one path, so they are stroked in a single draw call.
    drawPath(linePath, color = color, style = Stroke(width = strokeWidth))
}

// Helper: Draw a dotted pattern (dots in staggered rows) within bounds
fun DrawScope.drawDottedPattern(
    bounds: TileRegion, color: Color, spacing: Float, radius: Float
) {
    val minX = bounds.topLeft.x.toFloat()
    val minY = bounds.topLeft.y.toFloat()
    val maxX = bounds.bottomRight.x.toFloat()
    val maxY = bounds.bottomRight.y.toFloat()

    var rowIndex = 0
    var y = minY
    val dotPath = Path()
    // Extending each limit by the radius keeps dots whose centers lie just past the edge but still
    // overlap it.
    while (y <= maxY + radius) {
        // Odd rows are shifted by half the spacing to stagger the dots. With spacing 10, row 0 has
        // x = 0, 10, ... and row 1 has x = 5, 15, ...
        val offsetX = if (rowIndex % 2 == 0) 0f else spacing / 2f
        var x = minX + offsetX
        while (x <= maxX + radius) {
            // This Rect is a square of half-width radius around the center, so the oval is a
            // circle.
            dotPath.addOval(Rect(Offset(x, y), radius))
            x += spacing
        }
        y += spacing
        rowIndex++
    }
    drawPath(dotPath, color = color, style = Fill)
}
