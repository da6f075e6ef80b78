/*
 * Width and height in Dp with lazily cached halves; equality and hashing use only the two sides.
 */
package systems.lorritec.karta.data

import androidx.compose.ui.unit.Dp

data class DpSize(val width: Dp, val height: Dp) {
    val halfWidth by lazy { width / 2 }
    val halfHeight by lazy { height / 2 }

    override fun equals(other: Any?): Boolean =
        other is DpSize && other.width == width && other.height == height

    override fun hashCode(): Int = width.hashCode() xor height.hashCode()

    /**
     * Divides both sides, so 100 by 40 dp over 4 gives 25 by 10 dp.
     */
    operator fun div(k: Int) = DpSize(width = width / k, height = height / k)
}
