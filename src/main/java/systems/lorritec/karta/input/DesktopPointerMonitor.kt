/*
 * Turns changes of the primary mouse button into left-button press and release events, short-press
 * positions and long-press checks. Each event's buttons are compared with lastButtonState, and
 * only a change in the primary state acts. A press stores clickStart, lastPosition and clicked and
 * starts checkLongPress. A release cancels that check, decides the short press from elapsed time
 * and dragging, then clears clicked and dragging. This state is inherited from PointerMonitor.
 */
package systems.lorritec.karta.input

import androidx.compose.ui.input.pointer.isPrimaryPressed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

// Pointer monitor for desktop mouse input, tracking the primary button
class DesktopPointerMonitor(
    inputButtonFlow: SharedFlow<AugmentedPointerEvent>,
    rawMoveFlow: SharedFlow<PointerPosition?>,
    longPressDuration: Duration = 500.toDuration(DurationUnit.MILLISECONDS),
) : PointerMonitor(
    inputButtonFlow,
    rawMoveFlow,
    longPressDuration,
) {

    override suspend fun processButtonPress(
        coroutineScope: CoroutineScope,
        augmentedEvent: AugmentedPointerEvent
    ) {
        val event = augmentedEvent.event
        val position = augmentedEvent.position
        // A local copy lets Kotlin smart-cast the mutable property after the null check.
        val lastStateSnapshot = lastButtonState
        if (lastStateSnapshot == null) {
            // No earlier button state: only a press can be reported
            if (event.buttons.isPrimaryPressed) {
                clickStart = TimeSource.Monotonic.markNow()
                checkLongPress(coroutineScope, position)
                lastPosition = position
                clicked = true
                _clickFlow.emit(ButtonEvent(PointerButton.LEFT, ButtonAction.PRESS, position))
            }
        } else {
            // Events with an unchanged primary state, such as moves while held, emit nothing and
            // only update lastButtonState.
            if (event.buttons.isPrimaryPressed != lastStateSnapshot.isPrimaryPressed) {
                if (!event.buttons.isPrimaryPressed) {
                    cancelLongPress()
                    val elapsed = TimeSource.Monotonic.markNow() - clickStart
                    // With the default 500 ms, a release 300 ms after the press with no drag emits
                    // a short press, while one at 600 ms does not.
                    if (clicked && elapsed < longPressDuration && !dragging) {
                        _shortPressFlow.emit(position)
                    }
                    clicked = false
                    dragging = false
                    _clickFlow.emit(
                        ButtonEvent(
                            PointerButton.LEFT,
                            ButtonAction.RELEASE,
                            position
                        )
                    )
                } else {
                    clickStart = TimeSource.Monotonic.markNow()
                    checkLongPress(coroutineScope, position)
                    lastPosition = position
                    clicked = true
                    _clickFlow.emit(
                        ButtonEvent(
                            PointerButton.LEFT,
                            ButtonAction.PRESS,
                            position
                        )
                    )
                }
            }
        }
        // This runs after every event, including ignored ones, so the next comparison uses the
        // latest state.
        lastButtonState = event.buttons
    }
}
