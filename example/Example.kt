// The example that starts the library: a window whose whole area is a map, with one of each item.
// Settings: KARTA_TILE_URL, the tile server's URL template (default: the stand-in in stubs/), and
// KARTA_TILE_DIR, a folder of tiles (zoom/x/y.png) drawn over it at alpha 0.5.
package systems.lorritec.karta.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.flow.MutableSharedFlow
import systems.lorritec.karta.base.KMap
import systems.lorritec.karta.composables.Circle
import systems.lorritec.karta.composables.EditablePolyline
import systems.lorritec.karta.composables.Ellipse
import systems.lorritec.karta.composables.Marker
import systems.lorritec.karta.composables.MovableMarker
import systems.lorritec.karta.composables.Polyline
import systems.lorritec.karta.composables.Sprite
import systems.lorritec.karta.composables.blueDot
import systems.lorritec.karta.composables.greenDot
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DistanceUnit
import systems.lorritec.karta.data.FillPattern
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.ViewSpec
import systems.lorritec.karta.data.px
import systems.lorritec.karta.network.Header
import systems.lorritec.karta.network.LocalTileDirectory
import systems.lorritec.karta.network.TileLayer
import systems.lorritec.karta.network.TileServer
import systems.lorritec.karta.popup.Popup
import systems.lorritec.karta.popup.PopupItem
import systems.lorritec.karta.popup.rememberPopupContext
import systems.lorritec.karta.selection.ItemSelectionState
import systems.lorritec.karta.selection.rememberSelectionContext

/**
 * Builds the layer list once, then opens a 1024 × 768 dp window whose whole area goes to the map.
 * Layers are drawn in list order, so the server layer lies underneath and the optional directory
 * layer, at alpha 0.5, lies over it.
 */
fun main() = application {
    // The {zoom}, {x} and {y} in the template take each tile's indices, as the request paths
    // checked in MapTest show.
    val tileUrl = System.getenv("KARTA_TILE_URL") ?: "http://localhost:8080/{zoom}/{x}/{y}.png"
    // When KARTA_TILE_DIR is unset, let yields null and listOfNotNull drops it, which leaves only
    // the server layer.
    val tileLayers = listOfNotNull(
        TileLayer(TileServer(tileUrl, listOf(Header("X-Karta-Example", "1")))),
        System.getenv("KARTA_TILE_DIR")?.let { TileLayer(LocalTileDirectory(it), alpha = 0.5f) },
    )
    Window(onCloseRequest = ::exitApplication, title = "karta example", state = rememberWindowState(width = 1024.dp, height = 768.dp)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // constraints are in pixels, so the map gets the box's size in pixels and is composed
            // again with the new size when the window is resized.
            val viewSize = PxSize(constraints.maxWidth.px, constraints.maxHeight.px)
            ExampleMap(tileLayers, viewSize)
        }
    }
}

@Composable
private fun ExampleMap(tileLayers: List<TileLayer>, viewSize: PxSize) {
    // One slot of extra buffer lets the popup's tryEmit store a view spec without suspending; with
    // no buffer, tryEmit fails while the map is collecting.
    val viewFlow = remember { MutableSharedFlow<ViewSpec>(extraBufferCapacity = 1) }
    // Follows the map's zoom through onZoomChange, so "Zoom in here" asks for one level more than
    // what is shown: at zoom 5 it emits a view spec for zoom 6.
    var zoom by remember { mutableIntStateOf(5) }
    val popup = rememberPopupContext()
    val selection = rememberSelectionContext()
    // Each new state recomposes the content and rebuilds the item states below; their hovered and
    // selected read only the value they were built with.
    val selectionState by selection.flow.collectAsState()
    // MovableMarker reports a drag through its callback, and the write to pin is what places it
    // there on the next composition.
    var pin by remember { mutableStateOf(Coordinates(48.2, 16.4)) }
    var vertices by remember { mutableStateOf(listOf(Coordinates(52.5, 13.4), Coordinates(50.1, 8.7), Coordinates(48.1, 11.6))) }

    // A long press opens the popup at the pressed coordinates, and each option's action receives
    // those coordinates, so "Zoom in here" centres the map on them through viewFlow.
    KMap(
        tileLayers = tileLayers,
        initialZoom = zoom,
        initialCoords = Coordinates(48.0, 10.0),
        viewSize = viewSize,
        interactive = true,
        maxZoom = 18,
        minZoom = 1,
        viewFlow = viewFlow,
        onPress = { println("map pressed at ${it.coordinates}") },
        onLongPress = { position ->
            println("map long-pressed at ${position.coordinates}")
            popup.show(
                position.coordinates,
                listOf(
                    PopupItem("Zoom in here") { viewFlow.tryEmit(ViewSpec(it, zoom + 1)) },
                    PopupItem("Print coordinates") { println("popup option at $it") },
                )
            )
        },
        onCursorMove = { println("cursor at ${it.coordinates}") },
        onMapDragged = { println("map dragged, centre at $it") },
        onZoomChange = { zoom = it; println("zoom level $it") },
    ) {
        // Both items share one selection context, and its state holds a single selected id, so
        // selecting the pin deselects this marker and the other way round.
        val markerState = ItemSelectionState(selectionState, selection.selectionEmitter, selection.selectionUpdater, "marker")
        Marker(
            Coordinates(45.4, 12.3), markerState,
            onHover = { println("marker hovered: $it") },
            onClick = { println("marker ${it.action}") },
            onShortPress = { println("marker pressed") },
            onLongPress = { println("marker long-pressed") },
        ) {
            Sprite(if (markerState.selected) blueDot else greenDot, PxSize(24.px, 24.px))
        }
        MovableMarker(
            pin, { pin = it; println("movable marker at $it") },
            ItemSelectionState(selectionState, selection.selectionEmitter, selection.selectionUpdater, "pin"),
        ) {
            Box(Modifier.size(20.dp).background(Color(0xFFD32F2F), CircleShape))
        }
        // The callback copies the list and replaces only the vertex at idx, so the state gets a
        // new value.
        EditablePolyline(vertices, { idx, coords -> vertices = vertices.toMutableList().also { it[idx] = coords } }, Color.Blue, 3f)
        Polyline(
            listOf(Coordinates(47.0, 5.0), Coordinates(44.0, 4.0), Coordinates(44.5, 8.0)),
            strokeColor = Color.DarkGray, strokeWidth = 2f, fillPattern = FillPattern.Hatched(Color.DarkGray), closed = true,
        )
        // With DistanceUnit.METERS the radius is a ground distance, so its size on screen grows
        // with zoom; without a unit, as for the ellipse below, radii are pixels, as ItemsTest
        // measures them.
        Circle(Coordinates(41.9, 12.5), 150_000f, DistanceUnit.METERS, strokeWidth = 2f, strokeColor = Color.Red, fillPattern = FillPattern.Solid(Color.Red, 0.3f))
        Ellipse(
            Coordinates(51.5, -0.1), 90f, 50f, inclination = 20f, startAngle = 0f, sweepAngle = 270f,
            strokeWidth = 2f, strokeColor = Color.Magenta, fillPattern = FillPattern.Dotted(Color.Magenta),
        )
        Popup(popup)
    }
}
