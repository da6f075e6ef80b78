/*
 * Tracks whether the left button is held: a left press sets leftPressedState true, any other left
 * action sets it false, and other buttons leave it unchanged.
 */
package systems.lorritec.karta.base

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import systems.lorritec.karta.input.ButtonAction
import systems.lorritec.karta.input.ButtonEvent
import systems.lorritec.karta.input.PointerButton

internal class LeftButtonCollector(
    private val leftPressedState: MutableState<Boolean>,
): FlowCollector<ButtonEvent> {
    override suspend fun emit(value: ButtonEvent) {
        if (value.button == PointerButton.LEFT) leftPressedState.value = value.action == ButtonAction.PRESS
    }
}
