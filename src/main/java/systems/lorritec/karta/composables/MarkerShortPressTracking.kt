/*
 * Forwards each short-press position from the pointer flows to onShortPress along with this
 * coroutine scope.
 */
package systems.lorritec.karta.composables

import kotlinx.coroutines.CoroutineScope
import systems.lorritec.karta.input.PointerFlows
import systems.lorritec.karta.input.PointerPosition

suspend fun CoroutineScope.markerShortPressTracking(
    pointerEvents: PointerFlows,
    onShortPress: suspend (scope: CoroutineScope, e: PointerPosition) -> Unit
) {
    // Presses are handled one at a time, so a slow handler delays later ones.
    pointerEvents.shortPressFlow.collect { shortPressPointerPosition ->
        onShortPress(this, shortPressPointerPosition)
    }
}
