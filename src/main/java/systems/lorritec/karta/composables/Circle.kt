/*
 * Draws a circle by passing its one radius to Ellipse as both radii, with rotation fixed at 0, and
 * innerRadius as both inner radii. The other arguments go through unchanged, in the order Ellipse
 * takes them.
 */
package systems.lorritec.karta.composables

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DistanceUnit
import systems.lorritec.karta.data.FillPattern

@Composable
fun Circle(
    coords: Coordinates,
    radius: Float,
    radiusUnit: DistanceUnit = DistanceUnit.PIXELS,
    startAngle: Float = 0f,
    sweepAngle: Float = 360f,
    innerRadius: Float = 0f,
    strokeWidth: Float = 0f,
    strokeColor: Color = Color.Black,
    fillPattern: FillPattern? = null,
    pathEffect: PathEffect? = null,
) = Ellipse(coords, radius, radius, radiusUnit, 0.0f, startAngle, sweepAngle, innerRadius, innerRadius, strokeWidth, strokeColor, fillPattern, pathEffect)
