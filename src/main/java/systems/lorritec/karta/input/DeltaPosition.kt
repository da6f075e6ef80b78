/*
 * Holds two pointer positions together with the offset between them.
 */
package systems.lorritec.karta.input

import androidx.compose.ui.geometry.Offset

data class DeltaPosition(
    val previous: PointerPosition,
    val current: PointerPosition,
    val diff: Offset,
)
