/*
 * Converts DoubleOffset to Compose's IntOffset.
 */
@file:JvmName("DoubleOffsetKt")

package systems.lorritec.karta.data

import androidx.compose.ui.unit.IntOffset

/**
 * toInt truncates toward zero, so (1.7, -1.7) becomes (1, -1).
 */
fun DoubleOffset.toIntOffset() = IntOffset(x.toInt(), y.toInt())
