package systems.lorritec.karta.data

import androidx.compose.ui.graphics.Color

/**
 * A pattern used to fill an area.
 */
sealed class FillPattern {
    /** Solid color fill with optional alpha. */
    data class Solid(
        val color: Color,
        val alpha: Float = 1f,
    ) : FillPattern()

    /** Parallel hatch lines at a given angle. */
    data class Hatched(
        val color: Color,
        val spacing: Float = 12f,
        val angle: Float = 45f,
        val strokeWidth: Float = 1f,
    ) : FillPattern()

    /** Crossed (cross-hatch) lines at a given angle. */
    data class Crossed(
        val color: Color,
        val spacing: Float = 12f,
        val angle: Float = 45f,
        val strokeWidth: Float = 1f,
    ) : FillPattern()

    /** Regular dot grid. */
    data class Dotted(
        val color: Color,
        val spacing: Float = 16f,
        val radius: Float = 3f,
    ) : FillPattern()
}
