package systems.lorritec.karta.base

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.pow
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import systems.lorritec.karta.kartaTileSize
import systems.lorritec.karta.conversion.Converter
import systems.lorritec.karta.conversion.convertToLatLong
import systems.lorritec.karta.conversion.convertToTileCoordinates
import systems.lorritec.karta.data.BoundingBox
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.ViewSpec
import systems.lorritec.karta.data.ZoomLevel
import systems.lorritec.karta.data.ZoomSpecs
import systems.lorritec.karta.data.div
import systems.lorritec.karta.input.AugmentedPointerEvent
import systems.lorritec.karta.input.DeltaPosition
import systems.lorritec.karta.input.PointerFlows
import systems.lorritec.karta.input.PointerPosition
import systems.lorritec.karta.input.exclusiveListener
import systems.lorritec.karta.input.getPlatformSpecificPointerMonitor
import systems.lorritec.karta.network.TileLayer

@Composable
public fun KMap(
    tileLayers: List<TileLayer>,
    initialZoom: Int,
    initialCoords: Coordinates,
    viewSize: PxSize,
    interactive: Boolean,
    maxZoom: Int,
    minZoom: Int,
    viewFlow: Flow<ViewSpec>?,
    onPress: suspend (PointerPosition) -> Unit,
    onLongPress: suspend (PointerPosition) -> Unit,
    onCursorMove: suspend (PointerPosition) -> Unit,
    onMapDragged: suspend (Coordinates) -> Unit,
    onZoomChange: suspend (Int) -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Represents the tile coordinate which the map is currently centered in.
    val center = remember { mutableStateOf(convertToTileCoordinates(initialZoom, initialCoords)) }

    // Keyed on the zoom bounds, so changing minZoom or maxZoom rebuilds the specs from initialZoom
    // and drops the current zoom.
    val specs = remember(minZoom, maxZoom) { mutableStateOf(ZoomSpecs(initialZoom, minZoom, maxZoom)) }
    // Rebuilt whenever specs changes. Every block keyed on zoom therefore recomputes after a zoom
    // step.
    val zoom =
        remember(specs.value) {
            ZoomLevel(
                specs.value.value,
                {
                    // Zooming in doubles the tile count per axis (see factor below), so the center
                    // is scaled by 2 to stay on the same spot. For example, x = 3.5 at level 2
                    // becomes 7.0 at level 3.
                    specs.value = specs.value.increment()
                    center.value = center.value.scale(2.0)
                },
                {
                    // Zooming out halves the tile count per axis, so the center tile coordinate is
                    // halved to match.
                    specs.value = specs.value.decrement()
                    center.value = center.value.scale(0.5)
                },
            )
        }

    // Runs on first composition too, so onZoomChange always receives the starting level once.
    LaunchedEffect(specs.value) {
        onZoomChange(specs.value.value)
    }

    // If a view flow was provided, listen to it for zooms and center point updates, and apply the given data to this
    // object.
    LaunchedEffect(viewFlow, minZoom, maxZoom) {
        viewFlow?.collect(ViewSpecCollector(minZoom, maxZoom, specs, center))
    }

    // Bounding box of current view
    val viewingBoundingBox by
        remember(center.value, viewSize, zoom) {
            // Half the view size expressed in tile units. If tiles were 256 px, a 1024 px wide
            // view would give 2 tiles either side of the center.
            val deltaWidth = viewSize.halfWidth / kartaTileSize
            val deltaHeight = viewSize.halfHeight / kartaTileSize
            val nw = DoubleOffset(center.value.x - deltaWidth.value, center.value.y - deltaHeight.value)
            val se = DoubleOffset(center.value.x + deltaWidth.value, center.value.y + deltaHeight.value)
            mutableStateOf(
                BoundingBox(
                    convertToLatLong(zoom.level, nw),
                    convertToLatLong(zoom.level, se),
                ),
            )
        }
    val cursor = remember { mutableStateOf<Coordinates?>(null) }

    val converter by
        remember(viewingBoundingBox, viewSize, zoom) {
            mutableStateOf(
                Converter(viewingBoundingBox, viewSize, center.value, zoom.level),
            )
        }

    /**
     * Flow for the movements of the pointer on the screen.
     */
    val rawPointerMoveFlow = remember { MutableSharedFlow<PointerPosition?>(extraBufferCapacity = 1) }

    /**
     * Flow for the button-presses of the pointer on the screen.
     */
    val rawButtonFlow = remember { MutableSharedFlow<AugmentedPointerEvent>(extraBufferCapacity = 1) }

    // Construct a platform-specific pointer monitor.
    val pointerMonitor =
        remember(rawButtonFlow, rawPointerMoveFlow) {
            getPlatformSpecificPointerMonitor(
                rawButtonFlow,
                rawPointerMoveFlow,
                500.milliseconds,
            )
        }
    val pressReceived = remember { mutableStateOf(false) }

    val draggingListenPermitted = remember { mutableStateOf(true) }
    val pressListenPermitted = remember { mutableStateOf(true) }

    // When interactive is false the monitor never listens, so the pointer flows stay silent.
    LaunchedEffect(pointerMonitor, interactive) {
        if (!interactive) return@LaunchedEffect

        // These listeners only flip the permission flags. The press and drag effects below are
        // keyed on those flags and restart when they change.
        exclusiveListener(pointerMonitor.dragSubscribersFlow) { draggingListenPermitted.value = it }
        exclusiveListener(pointerMonitor.pressSubscribersFlow) { pressListenPermitted.value = it }

        pointerMonitor.listen(this)
    }

    val pointerEvents: PointerFlows =
        remember(pointerMonitor) {
            pointerMonitor.pointerFlows
        }

    // Feed cursor movements into the cursor callback function
    LaunchedEffect(pointerEvents) {
        pointerEvents.moveFlow.collect(CursorMoveCollector(onCursorMove))
    }

    // A false flag cancels the running press and long-press coroutines, because the effect is
    // relaunched with nothing started.
    LaunchedEffect(pointerEvents, pressListenPermitted.value) {
        if (pressListenPermitted.value) {
            launch {
                ShortPressListener(pointerEvents, onPress).collectShortPresses()
            }
            launch { LongPressListener(pointerEvents, onLongPress, pressReceived).collectLongPresses() }
        }
    }

    // Track when the left mouse button is held down.
    LaunchedEffect(pointerEvents) {
        pointerEvents.clickFlow.collect(LeftButtonCollector(pressReceived))
    }

    // The drag flow is collected only while a press is held and dragging is permitted. It is
    // relaunched on a zoom change so the collector uses the current level.
    LaunchedEffect(pointerEvents, pressReceived.value, draggingListenPermitted.value, zoom) {
        if (pressReceived.value) {
            if (draggingListenPermitted.value) {
                pointerEvents.dragFlow.collect(DragCollector<DeltaPosition>(zoom, onMapDragged, center))
            }
        }
    }

    Box(
        // A still map reads no pointer events, so scrolling does not zoom it either.
        Modifier.fillMaxWidth().fillMaxHeight().pointerInput(center.value, zoom, viewSize, interactive) {
            if (interactive) awaitPointerEventScope {
                with(CursorGestureLoop(
                    viewSize,
                    zoom,
                    rawButtonFlow,
                    rawPointerMoveFlow,
                    center,
                    cursor,
                    specs,
                )) { invoke() }
            }
        },
    ) {
        // The number of tiles left and right of this panel
        val widthFactor =
            remember(viewSize) {
                (viewSize.width / kartaTileSize).value.toInt() / 2 + 1
            }

        // The number of tiles above and below this panel
        val heightFactor =
            remember(viewSize) {
                (viewSize.height / kartaTileSize).value.toInt() / 2 + 1
            }

        // The maximum number of tiles available in either direction in the current zoom level.
        val factor =
            remember(zoom) {
                // Number of tiles per axis at this level, 2^level. Level 3 gives 8, so valid rows
                // are 0 to 7.
                2.0.pow(zoom.level).toInt()
            }

        // The range of the center of available Y coordinates for the current zoom level. The x coordinate "wraps"
        // so theoretically has an infinite range.
        val yEdges = remember(factor) { 0..<factor }

        // Instantiate and then sort the possible offsets from the center the perimeter can be from the center.
        // Sorting them ensures that the tiles closest to the center are drawn first.
        val tileOffsets =
            remember(widthFactor, heightFactor) {
                // Builds (2*widthFactor+1)*(2*heightFactor+1) offsets. With factors 3 and 2 that
                // is 35 tiles.
                buildList {
                    for (y in -heightFactor..heightFactor) {
                        for (x in -widthFactor..widthFactor) {
                            add(x to y)
                        }
                    }
                }.sortedBy { (x, y) -> (x * x) + (y * y) }
            }

        // Layers are drawn in list order, and later layers paint over earlier ones within the Box.
        tileLayers.forEach { layer ->
            tileOffsets.forEach { offset ->
                val (dx, dy) = offset

                // y-values are still bounded (no coordinate wrapping)
                val y = center.value.y.toInt() + dy
                // Rows outside 0 until factor are skipped. Columns are not checked here.
                if (y in yEdges) {
                    // x-values are unbounded and thus wrap around
                    val x = center.value.x.toInt() + dx

                    Tile(
                        zoom.level,
                        x,
                        y,
                        center.value,
                        viewSize,
                        layer.source,
                        factor,
                        layer.alpha,
                    )
                }
            }
        }
    }

    // A separate Box without pointerInput, drawn after the tiles so content sits on top of them.
    Box(Modifier.fillMaxWidth().fillMaxHeight()) {
        CompositionLocalProvider(
            LocalZoom provides zoom,
            LocalCursor provides cursor.value,
            LocalViewingBoundingBox provides viewingBoundingBox,
            LocalConverter provides converter,
            LocalPointerEvents provides pointerEvents,
        ) {
            content()
        }
    }
}
