/*
 * Adapts onPress to a FlowCollector; each emission suspends until onPress returns.
 */
package systems.lorritec.karta.base

import kotlinx.coroutines.flow.FlowCollector
import systems.lorritec.karta.input.PointerPosition

internal class PressCollector(
    private val onPress: suspend (PointerPosition) -> Unit,
) : FlowCollector<PointerPosition> {
    override suspend fun emit(value: PointerPosition) {
        onPress(value)
    }
}
