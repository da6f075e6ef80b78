/*
 * Turns raw pointer events over the map into map coordinates, cursor state and zoom changes. Each
 * event's position becomes a tile offset from centerState, which is read fresh every time, and
 * then wrapped latitude/longitude. Presses and releases go to rawButtonFlow. Enter, move and exit
 * update cursorState and rawMoveFlow. Vertical scrolling steps zoomSpecsState and rewrites
 * centerState.
 */
package systems.lorritec.karta.base

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import systems.lorritec.karta.conversion.convertToLatLong
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.ZoomLevel
import systems.lorritec.karta.data.ZoomSpecs
import systems.lorritec.karta.input.AugmentedPointerEvent
import systems.lorritec.karta.input.PointerPosition
import systems.lorritec.karta.kartaTileSize
import systems.lorritec.karta.conversion.wrapLongitude
import systems.lorritec.karta.data.div
import systems.lorritec.karta.data.px
import systems.lorritec.karta.data.minus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.math.sign

internal class CursorGestureLoop(
    private val viewSize: PxSize,
    private val zoom: ZoomLevel,
    private val rawButtonFlow: MutableSharedFlow<AugmentedPointerEvent>,
    private val rawMoveFlow: MutableSharedFlow<PointerPosition?>,
    private val centerState: MutableState<DoubleOffset>,
    private val cursorState: MutableState<Coordinates?>,
    private val zoomSpecsState: MutableState<ZoomSpecs>,
) {
    /**
     * Runs until the surrounding coroutine is cancelled; awaitPointerEvent suspends, so events are
     * handled one at a time.
     */
    suspend fun AwaitPointerEventScope.invoke() {
        while (true) {
            val event = awaitPointerEvent()
            // Only the first change is read; other simultaneous pointers are ignored.
            val change = event.changes.first()
            val position = change.position
            // Pointer offset from the view center, in tiles
            val offsets = DoubleOffset(
                x = ((position.x.px - viewSize.halfWidth) / kartaTileSize).value.toDouble(),
                y = ((position.y.px - viewSize.halfHeight) / kartaTileSize).value.toDouble()
            )
            // Absolute tile position under the pointer.
            val eventOffset = centerState.value.add(offsets)
            // Converts using the zoom given at construction, then wraps the longitude.
            val eventCoordinates = convertToLatLong(zoom.level, eventOffset).wrapLongitude()
            when (event.type) {
                // tryEmit never suspends, so the loop never waits for collectors; a value the flow
                // cannot take without suspending is not delivered.
                PointerEventType.Press, PointerEventType.Release -> rawButtonFlow.tryEmit(
                    AugmentedPointerEvent(event, PointerPosition(eventCoordinates, position))
                )
                PointerEventType.Enter, PointerEventType.Move -> {
                    cursorState.value = eventCoordinates
                    rawMoveFlow.tryEmit(PointerPosition(eventCoordinates, position))
                }
                PointerEventType.Exit -> {
                    cursorState.value = null
                    rawMoveFlow.tryEmit(null)
                }
                PointerEventType.Scroll -> {
                    val direction = change.scrollDelta.y.sign
                    // Scrolling up zooms in, anything else zooms out; the point under the cursor stays in place
                    if (direction < 0) {
                        if (zoomSpecsState.value.incrementable()) {
                            zoomSpecsState.value = zoomSpecsState.value.increment()
                            // One zoom step doubles tile coordinates, so center (10,10) with
                            // offsets (1,0) gives eventOffset (11,10), then (22,20), and the new
                            // center is (21,20).
                            centerState.value = eventOffset.scale(2.0).minus(offsets)
                        }
                    } else {
                        if (zoomSpecsState.value.decrementable()) {
                            zoomSpecsState.value = zoomSpecsState.value.decrement()
                            // Halving instead: eventOffset (11,10) becomes (5.5,5), and minus
                            // offsets (1,0) the center is (4.5,5).
                            centerState.value = eventOffset.scale(.5).minus(offsets)
                        }
                    }
                }
            }
        }
    }
}
