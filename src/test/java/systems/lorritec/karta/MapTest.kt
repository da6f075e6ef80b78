/*
 * Drives a square KMap through the helpers here. TestMap composes it with callbacks that log into
 * MapEvents. mouse injects input and waits for a settled frame, and dragBy and holdLong build
 * drags and long presses from it. pixel and pngOf read and make colours. The tests check tiles
 * from a local HTTP server and from folders, layer alpha, panning, zooming by scroll, content and
 * view spec, cursor reports, presses against long presses and drags, a non-interactive map and a
 * lone tile. At zoom 3 the world is 2048 px wide, so 64 px is 11.25° of longitude.
 */
package systems.lorritec.karta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.MouseInjectionScope
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.unit.dp
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import systems.lorritec.karta.base.KMap
import systems.lorritec.karta.base.LocalConverter
import systems.lorritec.karta.base.LocalCursor
import systems.lorritec.karta.base.LocalZoom
import systems.lorritec.karta.base.Tile
import systems.lorritec.karta.composables.Marker
import systems.lorritec.karta.conversion.Converter
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.ViewSpec
import systems.lorritec.karta.data.ZoomLevel
import systems.lorritec.karta.data.px
import systems.lorritec.karta.input.PointerPosition
import systems.lorritec.karta.network.Header
import systems.lorritec.karta.network.LocalTileDirectory
import systems.lorritec.karta.network.TileLayer
import systems.lorritec.karta.network.TileServer

/** The pixel size of the square test map; at zoom 3 the world is 2048 px wide. */
const val VIEW = 512
val viewCenter = Offset(VIEW / 2f, VIEW / 2f)

/** What a test map's callbacks received. */
class MapEvents {
    val presses = mutableListOf<PointerPosition>()
    val longPresses = mutableListOf<PointerPosition>()
    val cursor = mutableListOf<Coordinates>()
    // Gets the map's centre after each pan, not the pointer's place.
    val dragged = mutableListOf<Coordinates>()
    val zooms = mutableListOf<Int>()
}

/** A KMap of VIEW × VIEW pixels, zoom 0..maxZoom, as a program composes it. */
@Composable
fun TestMap(
    events: MapEvents = MapEvents(),
    layers: List<TileLayer> = listOf(),
    zoom: Int = 3,
    center: Coordinates = Coordinates(0.0, 0.0),
    interactive: Boolean = true,
    viewFlow: Flow<ViewSpec>? = null,
    maxZoom: Int = 4,
    content: @Composable () -> Unit = {},
) = Box(Modifier.size(VIEW.dp)) {
    // Arguments go in KMap's order: layers, zoom, centre, size, interactive and maxZoom, with
    // minZoom always 0. onZoomChange also reports the start zoom, so zooms begins with 3.
    KMap(
        layers, zoom, center, PxSize(VIEW.px, VIEW.px), interactive, maxZoom, minZoom = 0, viewFlow,
        onPress = { events.presses += it },
        onLongPress = { events.longPresses += it },
        onCursorMove = { events.cursor += it.coordinates },
        onMapDragged = { events.dragged += it },
        onZoomChange = { events.zooms += it },
        content = content,
    )
}

/** Mouse input on the whole window, then a frame. */
fun ComposeContentTestRule.mouse(input: MouseInjectionScope.() -> Unit) {
    onRoot().performMouseInput(input)
    // Waiting lets the input reach the flows and the frame settle before the next assertion.
    waitForIdle()
}

/** Moves the pressed mouse a few pixels a step, as a mouse does. */
fun ComposeContentTestRule.dragBy(dx: Float, dy: Float, steps: Int = 8) =
    repeat(steps) { mouse { moveBy(Offset(dx / steps, dy / steps)) } }

/** Holds the time of a long press on both clocks that the monitor reads. */
fun ComposeContentTestRule.holdLong() {
    // 600 ms must exceed the map's long-press duration. Advancing the compose clock does not move
    // a monotonic time mark, hence the real sleep as well.
    mainClock.advanceTimeBy(600)
    Thread.sleep(600)
    waitForIdle()
}

/**
 * Captures the whole root on each call and drops alpha.
 */
fun ComposeContentTestRule.pixel(x: Int, y: Int): Int = onRoot().captureToImage().toAwtImage().getRGB(x, y) and 0xFFFFFF

/**
 * A 256 × 256 tile of one colour, encoded as PNG.
 */
fun pngOf(rgb: Int): ByteArray = ByteArrayOutputStream().also {
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 256) for (y in 0 until 256) image.setRGB(x, y, rgb)
    ImageIO.write(image, "png", it)
}.toByteArray()

fun assertNear(expected: Double, actual: Double, tolerance: Double = 1e-6) =
    assertTrue("expected $expected, got $actual", kotlin.math.abs(expected - actual) <= tolerance)

class MapTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun tileServerTilesAroundTheCentreWithHeadersWrappedAndFlipped() {
        // Handler threads append to it, hence the synchronized list.
        val requests = Collections.synchronizedList(mutableListOf<Pair<String, String?>>())
        val answer = CountDownLatch(1)
        // Port 0 picks a free loopback port, which the URL reads back.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path to exchange.requestHeaders.getFirst("X-Key")
            // Holds every response until the grid has been seen, so the loading look can be
            // checked before any tile arrives.
            answer.await()
            val png = pngOf(0xFF0000)
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        // Without an executor the server runs handlers on one thread, and the first held request
        // would block all the others.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/{zoom}/{x}/{y}.png"
            // Centre tile (0.22, 2.32) at zoom 3: columns -2..2, rows 0..4
            rule.setContent {
                TestMap(layers = listOf(TileLayer(TileServer(url, listOf(Header("X-Key", "k")), tms = true))), center = Coordinates(60.0, -170.0))
            }
            // A tile shows the grid while it loads
            rule.waitUntil(20_000) { requests.isNotEmpty() && rule.pixel(VIEW / 2, VIEW / 2) == 0xDCDCDC }
            answer.countDown()
            // 25 requests means five columns by five rows around the centre tile.
            rule.waitUntil(20_000) { requests.size >= 25 && rule.pixel(VIEW / 2, VIEW / 2) == 0xFF0000 }
            // "/3/6/7.png" splits into "", 3, 6 and 7, and drop removes the empty first part.
            val tiles = requests.map { it.first.removeSuffix(".png").split("/").drop(1).map(String::toInt) }
            assertEquals(setOf(3), tiles.map { it[0] }.toSet())
            // Columns −2..2 wrap modulo the 8 tiles of zoom 3, giving 6, 7, 0, 1 and 2.
            assertEquals(setOf(6, 7, 0, 1, 2), tiles.map { it[1] }.toSet())
            // With tms set, rows 0..4 are flipped as 7 − y, giving 7 down to 3.
            assertEquals(setOf(7, 6, 5, 4, 3), tiles.map { it[2] }.toSet())
            assertEquals(setOf("k"), requests.map { it.second }.toSet())
        } finally {
            // Releases held handlers even when an assertion failed, so that no handler thread
            // stays blocked.
            answer.countDown()
            server.stop(0)
        }
    }

    @Test
    fun localTileDirectoryReadsZoomXYExtension() {
        val folder = Files.createTempDirectory("tiles").toFile()
        File(folder, "1/0/0.tile").apply { parentFile.mkdirs() }.writeBytes(pngOf(0x0000FF))
        // The directory's second argument sets the file extension, here "tile".
        rule.setContent { TestMap(layers = listOf(TileLayer(LocalTileDirectory(folder.path, "tile"))), zoom = 1) }
        // Zoom 1 centred on (0, 0): tile 0/0 covers the view's top-left quarter
        rule.waitUntil(20_000) { rule.pixel(128, 128) == 0x0000FF }
        folder.deleteRecursively()
    }

    @Test
    fun layersDrawInListOrderAtTheirAlpha() {
        val red = Files.createTempDirectory("red").toFile()
        val blue = Files.createTempDirectory("blue").toFile()
        File(red, "1/0/0.png").apply { parentFile.mkdirs() }.writeBytes(pngOf(0xFF0000))
        File(blue, "1/0/0.png").apply { parentFile.mkdirs() }.writeBytes(pngOf(0x0000FF))
        rule.setContent {
            // Red lies below, with blue at alpha 0.5 above it.
            TestMap(layers = listOf(TileLayer(LocalTileDirectory(red.path)), TileLayer(LocalTileDirectory(blue.path), alpha = 0.5f)), zoom = 1)
        }
        rule.waitUntil(20_000) {
            val rgb = rule.pixel(128, 128)
            // Blue at half alpha over red gives about (127, 0, 127): red and blue near 128, and
            // green 0. Infix shr and and bind tighter than in and ==.
            rgb shr 16 in 120..136 && rgb and 0xFF in 120..136 && rgb shr 8 and 0xFF == 0
        }
        red.deleteRecursively()
        blue.deleteRecursively()
    }

    @Test
    fun dragPansTheMapAndReportsTheNewCentre() {
        val events = MapEvents()
        rule.setContent { TestMap(events) }
        rule.mouse { moveTo(viewCenter); press() }
        rule.dragBy(32f, 0f)
        rule.mouse { release() }
        // 32 px of the 2048 px world at zoom 3 is 5.625°; the centre moves against the drag
        assertNear(-5.625, events.dragged.last().longitude)
        // A drag is never also a press.
        assertTrue(events.presses.isEmpty())
    }

    @Test
    fun scrollZoomsAroundTheCursorWithinBoundsAndContentZooms() {
        val events = MapEvents()
        lateinit var zoom: ZoomLevel
        rule.setContent { TestMap(events) { zoom = LocalZoom.current } }
        rule.mouse { moveTo(Offset(400f, 300f)) }
        // The coordinates under (400, 300) before any zoom.
        val underCursor = events.cursor.last()
        // A touchpad's fractional step up zooms in too
        rule.mouse { scroll(-0.5f) }
        // These two steps start from zoom 4, the maximum, so they change nothing and report
        // nothing.
        rule.mouse { scroll(-1f) }
        rule.mouse { scroll(-1f) }
        // A cursor report needs a move, so moving away and back re-reads the point under the same
        // pixel. That point must be unchanged if zooming kept it fixed.
        rule.mouse { moveBy(Offset(1f, 0f)); moveBy(Offset(-1f, 0f)) }
        assertNear(underCursor.longitude, events.cursor.last().longitude, 1e-3)
        assertNear(underCursor.latitude, events.cursor.last().latitude, 1e-3)
        // The steps go from 4 to 3, 2, 1 and 0; the fifth, at minimum zoom 0, is not reported.
        repeat(5) { rule.mouse { scroll(1f) } }
        // Content can zoom the map through LocalZoom.
        rule.runOnIdle { zoom.increment() }
        rule.runOnIdle { zoom.decrement() }
        rule.waitForIdle()
        // The list holds the start 3, the scroll to 4, four steps down, and then the content's
        // step up and step down.
        assertEquals(listOf(3, 4, 3, 2, 1, 0, 1, 0), events.zooms)
    }

    @Test
    fun viewSpecMovesAndZoomsTheMap() {
        val events = MapEvents()
        val viewFlow = MutableSharedFlow<ViewSpec>(extraBufferCapacity = 1)
        lateinit var converter: Converter
        var maxZoom by mutableStateOf(4)
        rule.setContent { TestMap(events, viewFlow = viewFlow, maxZoom = maxZoom) { converter = LocalConverter.current } }
        rule.runOnIdle { viewFlow.tryEmit(ViewSpec(Coordinates(10.0, 20.0), 4)) }
        rule.waitForIdle()
        assertEquals(4, events.zooms.last())
        // The spec's coordinates become the view centre, (256, 256).
        assertEquals(androidx.compose.ui.unit.IntOffset(VIEW / 2, VIEW / 2), converter.convertToOffset(Coordinates(10.0, 20.0)))
        // After the zoom bounds change, view specs still reach the map
        maxZoom = 5
        // With maxZoom now 5, zoom 5 is accepted, and the spec still reaches the map after the
        // recomposition.
        rule.runOnIdle { viewFlow.tryEmit(ViewSpec(Coordinates(-10.0, 30.0), 5)) }
        rule.waitForIdle()
        assertEquals(5, events.zooms.last())
        assertEquals(androidx.compose.ui.unit.IntOffset(VIEW / 2, VIEW / 2), converter.convertToOffset(Coordinates(-10.0, 30.0)))
    }

    @Test
    fun cursorMovesReachTheCallbackAndLocalCursor() {
        val events = MapEvents()
        var cursor: Coordinates? = null
        rule.setContent { TestMap(events) { cursor = LocalCursor.current } }
        rule.mouse { moveTo(Offset(VIEW / 2f + 64f, VIEW / 2f)) }
        // 64 px right of centre is 11.25° at zoom 3.
        assertNear(11.25, events.cursor.last().longitude)
        assertEquals(events.cursor.last(), cursor)
    }

    @Test
    fun shortClickIsAPressAndAHeldPressIsALongPress() {
        val events = MapEvents()
        rule.setContent { TestMap(events) }
        rule.mouse { moveTo(Offset(100f, 200f)); press() }
        rule.mouse { release() }
        // There is one press, at the pointer's offset.
        assertEquals(listOf(Offset(100f, 200f)), events.presses.map { it.offset })
        rule.mouse { press() }
        rule.holdLong()
        rule.mouse { release() }
        assertEquals(1, events.longPresses.size)
        // The held press counted as a long press only, not also as a press.
        assertEquals(1, events.presses.size)
    }

    @Test
    fun aDragCancelsThePendingLongPressAndThePress() {
        val events = MapEvents()
        rule.setContent { TestMap(events) }
        rule.mouse { moveTo(viewCenter); press() }
        // Two 4 px steps are enough to count as a drag and cancel the pending long press.
        rule.dragBy(8f, 0f, steps = 2)
        rule.holdLong()
        rule.mouse { release() }
        assertTrue(events.longPresses.isEmpty() && events.presses.isEmpty() && events.dragged.isNotEmpty())
    }

    @Test
    fun aStillMapIgnoresAllInput() {
        val events = MapEvents()
        var hovered = false
        rule.setContent {
            TestMap(events, interactive = false) {
                Marker(Coordinates(0.0, 0.0), onHover = { hovered = it }) { Box(Modifier.size(20.dp)) }
            }
        }
        rule.mouse { moveTo(viewCenter); press() }
        rule.mouse { release() }
        rule.mouse { press() }
        rule.dragBy(40f, 0f)
        rule.mouse { release(); scroll(-1f) }
        // Only the start zoom is reported, so the scroll changed nothing.
        assertEquals(listOf(3), events.zooms)
        assertTrue(events.presses.isEmpty() && events.dragged.isEmpty() && events.cursor.isEmpty() && !hovered)
    }

    @Test
    fun tileOnItsOwnShowsItsBoundariesAndIndices() {
        rule.setContent {
            Box(Modifier.size(300.dp).background(Color.White)) {
                // No tile file exists in that directory, so the tile keeps its loading look with
                // its boundary and indices drawn.
                Tile(3, 5, 3, DoubleOffset(5.5, 3.5), PxSize(256.px, 256.px), LocalTileDirectory("/nonexistent"), 8, displayBoundaries = true)
            }
        }
        rule.onNodeWithText("5,3").assertExists()
        // The 1 px black border straddles the tile's left edge, over the grid or the white behind
        assertTrue(rule.pixel(0, 128) and 0xFF < 0x90)
    }
}
