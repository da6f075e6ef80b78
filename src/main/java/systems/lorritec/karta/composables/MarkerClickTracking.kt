/*
 * Passes each click from the pointer flows to onClick, together with this coroutine scope.
 */
package systems.lorritec.karta.composables

import kotlinx.coroutines.CoroutineScope
import systems.lorritec.karta.input.ButtonEvent
import systems.lorritec.karta.input.PointerFlows

suspend fun CoroutineScope.markerClickTracking(
    pointerEvents: PointerFlows,
    onClick: suspend (scope: CoroutineScope, e: ButtonEvent) -> Unit
) {
    // Suspends here for as long as the flow keeps being collected.
    pointerEvents.clickFlow.collect { ev ->
        onClick(this, ev)
    }
}
