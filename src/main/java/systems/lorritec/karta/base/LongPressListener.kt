/*
 * Bridges longPressFlow to its handler: collectLongPresses suspends while the flow emits and feeds
 * every value to a LongPressCollector sharing leftPressedState.
 */
package systems.lorritec.karta.base

import androidx.compose.runtime.MutableState
import systems.lorritec.karta.input.PointerFlows
import systems.lorritec.karta.input.PointerPosition

internal class LongPressListener(
    private val pointerEvents: PointerFlows,
    private val onLongPress: suspend (PointerPosition) -> Unit,
    private val leftPressedState: MutableState<Boolean>,
) {
    suspend fun collectLongPresses() {
        pointerEvents.longPressFlow.collect(LongPressCollector(onLongPress, leftPressedState))
    }
}
