/*
 * Forwards cursor positions to onCursorMove, skipping the nulls emitted when the pointer exits.
 */
package systems.lorritec.karta.base

import kotlinx.coroutines.flow.FlowCollector
import systems.lorritec.karta.input.PointerPosition

internal class CursorMoveCollector(
    private val onCursorMove: suspend (PointerPosition) -> Unit,
): FlowCollector<PointerPosition?> {
    override suspend fun emit(value: PointerPosition?) {
        if (value != null) onCursorMove(value)
    }
}
