/*
 * Pairs a raw Compose pointer event with its resolved pointer position.
 */
package systems.lorritec.karta.input

import androidx.compose.ui.input.pointer.PointerEvent

data class AugmentedPointerEvent(
    val event: PointerEvent,
    val position: PointerPosition,
)
