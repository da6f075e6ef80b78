/*
 * Launches click, short-press and long-press tracking as three sibling coroutines in the caller's
 * scope, all reading the same pointer flows and each given its own callback.
 */
package systems.lorritec.karta.composables

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import systems.lorritec.karta.input.ButtonEvent
import systems.lorritec.karta.input.PointerFlows
import systems.lorritec.karta.input.PointerPosition

/**
 * While hovered, launches click, short press and long press tracking jobs
 * and waits for all of them to finish.
 */
internal suspend fun CoroutineScope.hoverJobs(
    isHovered: MutableState<Boolean>,
    pointerEvents: PointerFlows,
    onClick: suspend CoroutineScope.(event: ButtonEvent) -> Unit,
    onShortPress: suspend CoroutineScope.(event: PointerPosition) -> Unit,
    onLongPress: suspend CoroutineScope.(event: PointerPosition) -> Unit,
) {
    // Hover state is read only once, at entry; if it later turns false, this code does not cancel
    // the jobs it already launched.
    if (isHovered.value) {
        val jobs = listOf(
            launch { markerClickTracking(pointerEvents, onClick) },
            launch { markerShortPressTracking(pointerEvents, onShortPress) },
            launch { markerLongPressTracking(pointerEvents, onLongPress) },
        )
        // Each join suspends until its job completes or is cancelled, so the loop waits for all
        // three whatever order they finish in.
        jobs.forEach {
            it.join()
        }
    }
}
