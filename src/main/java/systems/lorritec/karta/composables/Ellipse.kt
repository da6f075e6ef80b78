package systems.lorritec.karta.composables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import systems.lorritec.karta.base.LocalConverter
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DistanceUnit
import systems.lorritec.karta.data.FillPattern
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.TileRegion
import systems.lorritec.karta.data.px
import kotlin.math.abs
import kotlin.math.max

/**
 * Builds a [Path] for an elliptical sector (or full/donut ellipse).
 *
 * [startAngle] is measured clockwise from 3 o'clock (standard Compose Canvas convention).
 *
 * @param center Ellipse center.
 * @param outerRadiusX Outer horizontal semi-axis in pixels.
 * @param outerRadiusY Outer vertical semi-axis in pixels.
 * @param innerRadiusX Inner horizontal semi-axis in pixels (0 = full ellipse or pie).
 * @param innerRadiusY Inner vertical semi-axis in pixels (0 = full ellipse or pie).
 * @param startAngle Start angle in degrees (clockwise from 3 o'clock).
 * @param sweepAngle Sweep in degrees (clockwise).
 */
private fun buildEllipseSectorPath(
    center: Offset,
    outerRadiusX: Float,
    outerRadiusY: Float,
    innerRadiusX: Float,
    innerRadiusY: Float,
    startAngle: Float,
    sweepAngle: Float
): Path = Path().apply {
    val outerRect = Rect(
        center.x - outerRadiusX,
        center.y - outerRadiusY,
        center.x + outerRadiusX,
        center.y + outerRadiusY
    )
    // abs lets a sweep of -360 also count as full. For a full ellipse the start angle is ignored.
    val isFullEllipse = abs(sweepAngle) >= 360f
    when {
        // A hole needs both inner radii to be positive. A single positive inner radius still gives
        // a solid oval.
        isFullEllipse && (innerRadiusX <= 0f || innerRadiusY <= 0f) -> {
            addOval(outerRect)
        }
        isFullEllipse -> {
            // Donut: outer oval + inner oval with even-odd fill to create a hole.
            addOval(outerRect)
            // Under even-odd, the area covered by both ovals is crossed twice and left unfilled,
            // which forms the hole.
            fillType = PathFillType.EvenOdd
            addOval(
                Rect(
                    center.x - innerRadiusX,
                    center.y - innerRadiusY,
                    center.x + innerRadiusX,
                    center.y + innerRadiusY
                )
            )
        }
        innerRadiusX <= 0f || innerRadiusY <= 0f -> {
            // Pie sector: arc on the outer rect closed back to the center.
            moveTo(center.x, center.y)
            // With forceMoveTo false, a line joins the center to the arc start, which gives the
            // pie its straight edges.
            arcTo(outerRect, startAngle, sweepAngle, false)
            close()
        }
        else -> {
            // Sector with inner hole.
            arcTo(outerRect, startAngle, sweepAngle, false)
            // The inner arc runs backwards from the outer arc's end angle. The path therefore goes
            // out along the outer arc, across to the inner arc, back along it, and close() joins
            // it to the outer start.
            arcTo(
                Rect(
                    center.x - innerRadiusX,
                    center.y - innerRadiusY,
                    center.x + innerRadiusX,
                    center.y + innerRadiusY
                ),
                startAngle + sweepAngle,
                -sweepAngle,
                false
            )
            close()
        }
    }
}

/**
 * Draws an elliptical sector, full ellipse, or donut segment positioned at [coords].
 *
 * Supports filling with hatched or dotted patterns and stroke effects (e.g. dashed lines).
 *
 * @param coords The geographic center position.
 * @param radiusX Horizontal semi-axis. Interpreted according to [radiusUnit].
 * @param radiusY Vertical semi-axis. Interpreted according to [radiusUnit].
 * @param radiusUnit Unit of [radiusX], [radiusY], [innerRadiusX], [innerRadiusY]. Defaults to [DistanceUnit.PIXELS].
 * @param inclination Rotation angle in degrees applied around the center (0 = no rotation).
 * @param startAngle Start of the arc in degrees measured clockwise from 3 o'clock.
 * @param sweepAngle Sweep in degrees (default 360 = complete ellipse).
 * @param innerRadiusX Inner horizontal semi-axis for a hole or donut band; 0 = full ellipse / pie.
 * @param innerRadiusY Inner vertical semi-axis; 0 = full ellipse / pie.
 * @param strokeWidth Stroke width in pixels. Set to 0 to hide the border.
 * @param strokeColor Color of the border.
 * @param fillPattern Pattern to fill the shape interior. Null = no fill.
 * @param pathEffect Optional dash pattern for the border.
 */
@Composable
fun Ellipse(
    coords: Coordinates,
    radiusX: Float,
    radiusY: Float,
    radiusUnit: DistanceUnit = DistanceUnit.PIXELS,
    inclination: Float = 0f,
    startAngle: Float = 0f,
    sweepAngle: Float = 360f,
    innerRadiusX: Float = 0f,
    innerRadiusY: Float = 0f,
    strokeWidth: Float = 0f,
    strokeColor: Color = Color.Black,
    fillPattern: FillPattern? = null,
    pathEffect: PathEffect? = null,
) {
    val converter = LocalConverter.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    val rxPx = remember(radiusX, radiusUnit, converter) {
        when (radiusUnit) {
            DistanceUnit.METERS -> converter.metersToPixels(radiusX)
            DistanceUnit.PIXELS -> radiusX
        }
    }
    val ryPx = remember(radiusY, radiusUnit, converter) {
        when (radiusUnit) {
            DistanceUnit.METERS -> converter.metersToPixels(radiusY)
            DistanceUnit.PIXELS -> radiusY
        }
    }
    val irxPx = remember(innerRadiusX, radiusUnit, converter) {
        when (radiusUnit) {
            // A zero or negative inner radius in meters becomes 0 without conversion. In pixels it
            // passes through unchanged, and the path builder treats any value of 0 or less as no
            // hole.
            DistanceUnit.METERS -> if (innerRadiusX > 0f) converter.metersToPixels(innerRadiusX) else 0f
            DistanceUnit.PIXELS -> innerRadiusX
        }
    }
    val iryPx = remember(innerRadiusY, radiusUnit, converter) {
        when (radiusUnit) {
            DistanceUnit.METERS -> if (innerRadiusY > 0f) converter.metersToPixels(innerRadiusY) else 0f
            DistanceUnit.PIXELS -> innerRadiusY
        }
    }
    val maxRadiusPx = max(rxPx, ryPx)

    // Whole-pixel radii key the cached pattern bitmap.
    val rxInt = rxPx.toInt()
    val ryInt = ryPx.toInt()

    // The bitmap is rebuilt only when the whole-pixel radii or the pattern change, so a radius
    // moving from 40.2 to 40.7 px reuses the old bitmap.
    val patternBitmap = remember(rxInt, ryInt, fillPattern) {
        if (fillPattern == null || fillPattern is FillPattern.Solid) {
            null
        } else {
            // A radius under 0.5 px truncates to a width of 0, so it is raised to 1 because an
            // ImageBitmap needs positive dimensions. For example, rxPx 0.4 gives 0.8, which
            // truncates to 0 and is then raised to 1.
            val bw = (rxPx * 2).toInt().coerceAtLeast(1)
            val bh = (ryPx * 2).toInt().coerceAtLeast(1)
            val bmp = ImageBitmap(bw, bh)
            val localBounds = TileRegion(IntOffset.Zero, IntOffset(bw, bh))
            val canvas = androidx.compose.ui.graphics.Canvas(bmp)
            CanvasDrawScope().draw(density, layoutDirection, canvas, Size(bw.toFloat(), bh.toFloat())) {
                when (fillPattern) {
                    is FillPattern.Hatched -> drawHatchLines(localBounds, fillPattern.color, fillPattern.spacing, fillPattern.angle, fillPattern.strokeWidth)
                    is FillPattern.Dotted -> drawDottedPattern(localBounds, fillPattern.color, fillPattern.spacing, fillPattern.radius)
                    is FillPattern.Crossed -> {
                        drawHatchLines(localBounds, fillPattern.color, fillPattern.spacing, fillPattern.angle, fillPattern.strokeWidth)
                        // A Crossed pattern is two hatch passes drawn 90° apart.
                        drawHatchLines(localBounds, fillPattern.color, fillPattern.spacing, fillPattern.angle + 90f, fillPattern.strokeWidth)
                    }
                    is FillPattern.Solid -> {}
                }
            }
            bmp
        }
    }

    // The box is a square of twice the larger radius, so the ellipse stays inside it at any
    // inclination. For example, rx 30 and ry 10 give a 60x60 box. The canvas center is the ellipse
    // center.
    Geolocated(
        coordinates = coords,
        extension = PxSize((maxRadiusPx * 2).toInt().px, (maxRadiusPx * 2).toInt().px)
    ) { topLeftOffset ->
        Canvas(Modifier.offset { topLeftOffset }) {
            // The path is built unrotated around the canvas center, and the transform then rotates
            // it by the inclination.
            withTransform({ rotate(inclination, center) }) {
                val ellipsePath = buildEllipseSectorPath(
                    center = center,
                    outerRadiusX = rxPx,
                    outerRadiusY = ryPx,
                    innerRadiusX = irxPx,
                    innerRadiusY = iryPx,
                    startAngle = startAngle,
                    sweepAngle = sweepAngle
                )

                if (fillPattern != null) {
                    // A Solid fill is drawn directly with its own alpha. Other patterns use the
                    // cached bitmap.
                    if (fillPattern is FillPattern.Solid) {
                        drawPath(ellipsePath, fillPattern.color, fillPattern.alpha)
                    } else if (patternBitmap != null) {
                        clipPath(ellipsePath) {
                            // The bitmap is drawn at the top-left of the outer bounding box so it
                            // covers the ellipse. The clip trims it to the sector or donut.
                            // Because this runs inside the rotation, the pattern rotates with the
                            // shape.
                            drawImage(patternBitmap, Offset(center.x - rxPx, center.y - ryPx))
                        }
                    }
                }
                // The stroke is drawn after the fill so the border sits on top of the pattern
                // edges.
                if (strokeWidth > 0f) {
                    drawPath(
                        ellipsePath,
                        strokeColor,
                        style = Stroke(width = strokeWidth, pathEffect = pathEffect)
                    )
                }
            }
        }
    }
}
