/*
 * Forwards each long-press position from the pointer flows to onLongPress, along with this
 * coroutine scope.
 */
package systems.lorritec.karta.composables

import kotlinx.coroutines.CoroutineScope
import systems.lorritec.karta.input.PointerFlows
import systems.lorritec.karta.input.PointerPosition

suspend fun CoroutineScope.markerLongPressTracking(
    pointerEvents: PointerFlows,
    onLongPress: suspend (scope: CoroutineScope, e: PointerPosition) -> Unit
) {
    // Each handler call finishes before the next position is taken from the flow.
    pointerEvents.longPressFlow.collect { pointerPosition ->
        onLongPress(this, pointerPosition)
    }
}
