/*
 * Converts between dp and px: the composable helpers read the screen density from LocalDensity,
 * while the others take the density factor explicitly, multiplying to get px and dividing to get
 * dp.
 */
package systems.lorritec.karta.conversion

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import systems.lorritec.karta.data.DpSize
import systems.lorritec.karta.data.Px
import systems.lorritec.karta.data.PxSize

@Composable
fun Dp.dpToPx(): Int {
    val density = LocalDensity.current
    return with(density) { this@dpToPx.toPx().toInt() }
}

@Composable
fun Float.pxToDp(): Dp {
    val density = LocalDensity.current
    return with(density) { this@pxToDp.toDp() }
}


/**
 * Truncates toward zero after dividing, so 5 px at density 2.0 gives 2.
 */
fun Int.toDp(density: Float): Int =
    (this / density).toInt()

fun Float.toDp(density: Float): Float =
    this / density

fun Double.toDp(density: Float): Double =
    this / density

fun Dp.toPx(density: Float): Px =
    Px(value = this.value * density)

fun Px.toDp(density: Float): Dp =
    Dp(this.value / density)

/**
 * Treats each component as a dp value and converts it to whole px, so (10, 20) at density 2
 * becomes (20, 40).
 */
@Composable
fun IntOffset.correctedPx(): IntOffset {
    val x = Dp(this.x.toFloat()).dpToPx()
    val y = Dp(this.y.toFloat()).dpToPx()
    return IntOffset(x, y)
}

fun PxSize.toDp(density: Float): DpSize =
    DpSize(width = width.toDp(density), height = height.toDp(density))

fun DpSize.toPx(density: Float): PxSize =
    PxSize(width = width.toPx(density), height = height.toPx(density))
