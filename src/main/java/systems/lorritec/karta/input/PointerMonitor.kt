/*
 * Turns a view's raw button and move flows into the five flows of pointerFlows. Nothing is emitted
 * until listen launches its two collectors in the given scope. Button events go to the platform
 * subclass's processButtonPress, which shares the protected state with the move collector:
 * clicked, dragging, lastPosition and the long-press job. Moves are always passed on, and while
 * clicked they also become drags that cancel a pending long press. The subscription counts feed
 * exclusiveListener, which lets the map stand back when another collector wants drags or presses.
 */
package systems.lorritec.karta.input

import androidx.compose.ui.input.pointer.PointerButtons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Turns the raw button and move events of a view into presses, long presses and drags. The
 * platform's subclass decides how a button event becomes a press or a release.
 */
abstract class PointerMonitor(
    private val inputButtonFlow: SharedFlow<AugmentedPointerEvent>,
    private val rawMoveFlow: SharedFlow<PointerPosition?>,
    protected val longPressDuration: Duration,
) {
    protected var lastButtonState: PointerButtons? = null
    protected var clickStart: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
    protected var lastPosition: PointerPosition = outsideScreen
    protected var clicked = false
    protected var dragging = false

    /**
     * These flows have no buffer, so emit suspends until every current collector has taken the
     * value, and a value emitted with no collector is lost.
     */
    protected val _clickFlow = MutableSharedFlow<ButtonEvent>()
    protected val _shortPressFlow = MutableSharedFlow<PointerPosition>()
    private val _longPressFlow = MutableSharedFlow<PointerPosition>()
    private val _moveFlow = MutableSharedFlow<PointerPosition?>()
    private val _dragFlow = MutableSharedFlow<DeltaPosition>()

    private var longPressJob: Job? = null

    val pointerFlows = PointerFlows(_clickFlow, _shortPressFlow, _longPressFlow, _moveFlow, _dragFlow)

    /** How many collect the drag flow now. */
    val dragSubscribersFlow: StateFlow<Int> = _dragFlow.subscriptionCount

    /** How many collect the short-press flow now. */
    val pressSubscribersFlow: StateFlow<Int> = _shortPressFlow.subscriptionCount

    /**
     * Starts processing the raw flows in the scope; a move while the button is held is a drag.
     */
    fun listen(scope: CoroutineScope) {
        scope.launch {
            inputButtonFlow.collect { processButtonPress(scope, it) }
        }
        scope.launch {
            rawMoveFlow.collect { position ->
                _moveFlow.emit(position)
                // A null position, meaning the pointer left the view, neither drags nor moves
                // lastPosition. Example: a move from offset (100, 200) to (104, 200) gives a delta
                // of (4, 0).
                if (clicked && position != null) {
                    _dragFlow.emit(DeltaPosition(lastPosition, position, position.offset - lastPosition.offset))
                    dragging = true
                    cancelLongPress()
                    // Each delta is measured from the previous move, not from where the press
                    // began.
                    lastPosition = position
                }
            }
        }
    }

    protected fun checkLongPress(scope: CoroutineScope, position: PointerPosition) {
        // Each call overwrites longPressJob, so cancelLongPress reaches only the latest job.
        longPressJob = scope.launch {
            delay(longPressDuration)
            // The check after the delay means that a drag stops the long press even if the job was
            // not cancelled.
            if (clicked && !dragging) _longPressFlow.emit(position)
        }
    }

    protected fun cancelLongPress() {
        longPressJob?.cancel()
    }

    protected abstract suspend fun processButtonPress(
        coroutineScope: CoroutineScope,
        augmentedEvent: AugmentedPointerEvent
    )
}

/**
 * The pointer monitor of this platform: on desktop, a DesktopPointerMonitor.
 */
fun getPlatformSpecificPointerMonitor(
    buttonFlow: SharedFlow<AugmentedPointerEvent>,
    moveFlow: SharedFlow<PointerPosition?>,
    longPressDuration: Duration,
): PointerMonitor = DesktopPointerMonitor(buttonFlow, moveFlow, longPressDuration)

/**
 * Lets the map hold a flow only while nobody else wants it: more than one collector withdraws the
 * permission, and it comes back once none is left.
 */
fun CoroutineScope.exclusiveListener(subscribers: StateFlow<Int>, onPermission: (Boolean) -> Unit) {
    // 0 grants and 2 or more withdraws, but exactly 1 leaves the last decision standing.
    launch {
        subscribers.collect { count ->
            if (count > 1) onPermission(false)
            else if (count == 0) onPermission(true)
        }
    }
}
