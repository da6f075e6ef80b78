/*
 * Passes each long-press position to onLongPress and only after that callback returns clears
 * leftPressedState, so the button no longer counts as held.
 */
package systems.lorritec.karta.base

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import systems.lorritec.karta.input.PointerPosition

internal class LongPressCollector(
    private val onLongPress: suspend (PointerPosition) -> Unit,
    private val leftPressedState: MutableState<Boolean>,
): FlowCollector<PointerPosition> {
    override suspend fun emit(value: PointerPosition) {
        onLongPress(value)
        leftPressedState.value = false
    }
}
