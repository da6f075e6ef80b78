/*
 * collectShortPresses suspends while shortPressFlow emits, passing each position to onPress
 * through a PressCollector.
 */
package systems.lorritec.karta.base

import systems.lorritec.karta.input.PointerFlows
import systems.lorritec.karta.input.PointerPosition

internal class ShortPressListener(
    private val pointerEvents: PointerFlows,
    private val onPress: suspend (PointerPosition) -> Unit,
) {
    suspend fun collectShortPresses() {
        pointerEvents.shortPressFlow.collect(PressCollector(onPress))
    }
}
