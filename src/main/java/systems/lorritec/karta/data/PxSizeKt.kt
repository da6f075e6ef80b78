/*
 * Converts a size to an IntOffset, truncating each pixel value toward zero.
 */
package systems.lorritec.karta.data

import androidx.compose.ui.unit.IntOffset

fun PxSize.toIntOffset(): IntOffset = IntOffset(
    x = width.value.toInt(),
    y = height.value.toInt()
)
