/*
 * Places composable content on a map at geographic coordinates and turns pointer activity over it
 * into hover, click and press callbacks. The base Marker measures its content and shifts it so the
 * anchor point lands on the projected position. It then runs two effects: one tracks hover over
 * the content's pixel region, and the other restarts with each hover change to hand the button and
 * press callbacks to hoverJobs. The selection-aware overload wraps each callback so that it
 * updates an ItemSelectionState before forwarding, then delegates to the base. MovableMarker also
 * wraps the click and selection-change callbacks so that a grabbed marker takes drag offsets until
 * the next release.
 */
package systems.lorritec.karta.composables

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import systems.lorritec.karta.base.LocalPointerEvents
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.defineTileRegion
import systems.lorritec.karta.data.px
import systems.lorritec.karta.input.ButtonAction
import systems.lorritec.karta.input.ButtonEvent
import systems.lorritec.karta.input.PointerPosition
import systems.lorritec.karta.selection.ItemSelectionState

@Composable
fun Marker(
    coords: Coordinates,
    anchoring: DoubleOffset = DoubleOffset(.5, .5),
    wrapLongitude: Boolean = true,
    onHover: suspend CoroutineScope.(Boolean) -> Unit = {},
    onClick: suspend CoroutineScope.(ButtonEvent) -> Unit = {},
    onShortPress: suspend CoroutineScope.(PointerPosition) -> Unit = {},
    onLongPress: suspend CoroutineScope.(PointerPosition) -> Unit = {},
    contents: @Composable () -> Unit
) {
    // The size starts at zero, so the first frame anchors on the raw position with an empty
    // region. onSizeChanged then fills it in, which re-keys the position and region below, and the
    // size is also passed to Geolocated as the extension.
    var markerPxSize by remember { mutableStateOf(PxSize(0.px, 0.px)) }
    Geolocated(coords, extension = markerPxSize, wrapLongitude = wrapLongitude) { pos ->
        val pointerEvents = LocalPointerEvents.current
        // Shift the marker so that its anchor point sits on the coordinates
        val position = remember(pos, markerPxSize) {
            // With anchoring (0.5, 0.5), a 40×20 px marker at pos (100, 50) gives (80, 40), which
            // centres it; anchoring (0.5, 1.0) would put its bottom centre on the point instead.
            // toInt truncates fractional products toward zero.
            IntOffset(
                x = pos.x - (anchoring.x * markerPxSize.width.value).toInt(),
                y = pos.y - (anchoring.y * markerPxSize.height.value).toInt()
            )
        }
        // This is recomputed only when the shifted position or the measured size changes, so the
        // hover tracking effect restarts only then.
        val pxRegion = remember(position, markerPxSize) {
            defineTileRegion(position, markerPxSize)
        }
        // Both effects share this flag: the hover tracker is handed it to write, and the second
        // effect reads its value as a key.
        val isHovered = remember { mutableStateOf(false) }
        LaunchedEffect(pointerEvents, pxRegion, onHover) {
            markerHoverTracking(pointerEvents, pxRegion, onHover, isHovered)
        }
        // Because isHovered.value is a key, every hover change cancels this effect and launches it
        // again.
        LaunchedEffect(pointerEvents, isHovered.value, onClick, onShortPress, onLongPress) {
            hoverJobs(isHovered, pointerEvents, onClick, onShortPress, onLongPress)
        }
        Box(
            modifier = Modifier
                .offset { position }
                .onSizeChanged { displaySize ->
                    markerPxSize = PxSize(displaySize.width.px, displaySize.height.px)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            contents()
        } /*Box*/
    }
}

@Composable
fun Marker(
    coords: Coordinates,
    itemSelectionState: ItemSelectionState,
    anchoring: DoubleOffset = DoubleOffset(.5, .5),
    wrapLongitude: Boolean = true,
    onHover: suspend CoroutineScope.(Boolean) -> Unit = {},
    onClick: suspend CoroutineScope.(ButtonEvent) -> Unit = {},
    onShortPress: suspend CoroutineScope.(PointerPosition) -> Unit = {},
    onLongPress: suspend CoroutineScope.(PointerPosition) -> Unit = {},
    onSelectionChange: suspend CoroutineScope.() -> Unit = {},
    contents: @Composable () -> Unit
) {
    // The effect is keyed on the state object, so onSelectionChange runs on first composition and
    // again whenever that key changes.
    LaunchedEffect(itemSelectionState) {
        onSelectionChange()
    }
    // Each wrapper is remembered per state and callback, so the base Marker's effects keyed on
    // these lambdas are not restarted on every recomposition.
    val hoverWrapper = remember<suspend CoroutineScope.(Boolean) -> Unit>(itemSelectionState, onHover) { { isHovered: Boolean ->
        if (isHovered) itemSelectionState.setHovered()
        else itemSelectionState.clearHovered()
        onHover(isHovered)
    } }
    val clickWrapper = remember<suspend CoroutineScope.(ButtonEvent) -> Unit>(itemSelectionState, onClick) { { buttonEvent: ButtonEvent ->
        itemSelectionState.setClicked()
        onClick(buttonEvent)
    } }
    val shortPressWrapper = remember<suspend CoroutineScope.(PointerPosition) -> Unit>(itemSelectionState, onShortPress) { { position: PointerPosition ->
        if (!itemSelectionState.selected) itemSelectionState.setSelected()
        onShortPress(position)
    } }
    val longPressWrapper = remember<suspend CoroutineScope.(PointerPosition) -> Unit>(itemSelectionState, onLongPress) { { position: PointerPosition ->
        if (!itemSelectionState.selected) itemSelectionState.setSelected()
        onLongPress(position)
    } }
    Marker(coords, anchoring, wrapLongitude, hoverWrapper, clickWrapper, shortPressWrapper, longPressWrapper, contents)
}

@Composable
fun MovableMarker(
    coords: Coordinates,
    coordsSetter: (Coordinates) -> Unit,
    itemSelectionState: ItemSelectionState,
    anchoring: DoubleOffset = DoubleOffset(.5, .5),
    wrapLongitude: Boolean = true,
    onHover: suspend CoroutineScope.(Boolean) -> Unit = {},
    onClick: suspend CoroutineScope.(ButtonEvent) -> Unit = {},
    onShortPress: suspend CoroutineScope.(PointerPosition) -> Unit = {},
    onLongPress: suspend CoroutineScope.(PointerPosition) -> Unit = {},
    onSelectionChange: suspend CoroutineScope.() -> Unit = {},
    contents: @Composable () -> Unit
) {
    val pointerEvents = LocalPointerEvents.current
    // Holds the pointer position minus the marker coordinates, captured at press, so dragging can
    // keep the grab point instead of snapping the coordinates to the pointer.
    val offset = remember { mutableStateOf(Coordinates(0.0, 0.0)) }
    // Lets the remembered click wrapper read the latest coords without being rebuilt.
    val currentCoords by rememberUpdatedState(coords)
    val clickWrapper = remember<suspend CoroutineScope.(ButtonEvent) -> Unit>(itemSelectionState, onClick) { { buttonEvent: ButtonEvent ->
        when (buttonEvent.action) {
            ButtonAction.PRESS -> {
                // Distance between the grab point and the marker's coordinates
                offset.value = buttonEvent.position.coordinates - currentCoords
            }
            else -> itemSelectionState.clearGrabbing()
        }
        onClick(buttonEvent)
    } }
    val onSelectionChangeWrapper = remember<suspend CoroutineScope.() -> Unit>(itemSelectionState, onSelectionChange) { {
        // This is checked once each time the selection effect starts. Both jobs run in that
        // effect's scope, so they are cancelled when its key changes or it leaves composition.
        if (itemSelectionState.grabbed) {
            // collectDragOffsets receives the offset captured at press together with coordsSetter.
            launch { collectDragOffsets(pointerEvents, offset, coordsSetter) }
            // The marker follows the pointer a step behind, so the release can come off it, unhovered
            launch { pointerEvents.clickFlow.first { it.action == ButtonAction.RELEASE }; itemSelectionState.clearGrabbing() }
        }
        onSelectionChange()
    } }
    // The caller's onHover, onShortPress and onLongPress are forwarded unchanged, and the
    // selection overload adds its bookkeeping around them.
    Marker(
        coords, itemSelectionState, anchoring, wrapLongitude,
        onHover, clickWrapper, onShortPress, onLongPress, onSelectionChangeWrapper,
        contents
    )
}
