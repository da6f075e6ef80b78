/*
 * Checks each map item on a TestMap. It covers where markers sit, how a shared selection context
 * moves hover and selection, and how a movable marker and an editable vertex take drags away from
 * the map. It also covers how fill patterns, circles and ellipses paint, how sprites size
 * themselves, when geolocated content gets its place, and how a popup runs an option. Positions
 * come from semantics bounds and colours from pixel captures, with dp read as pixels.
 */
package systems.lorritec.karta

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import systems.lorritec.karta.composables.Circle
import systems.lorritec.karta.composables.EditablePolyline
import systems.lorritec.karta.composables.Ellipse
import systems.lorritec.karta.composables.Geolocated
import systems.lorritec.karta.composables.Marker
import systems.lorritec.karta.composables.MovableMarker
import systems.lorritec.karta.composables.Polyline
import systems.lorritec.karta.composables.Sprite
import systems.lorritec.karta.composables.blueDot
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DistanceUnit
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.FillPattern
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.px
import systems.lorritec.karta.popup.Popup
import systems.lorritec.karta.popup.PopupContext
import systems.lorritec.karta.popup.PopupItem
import systems.lorritec.karta.popup.rememberPopupContext
import systems.lorritec.karta.selection.ItemSelectionState
import systems.lorritec.karta.selection.rememberSelectionContext

/** Metres that one pixel covers at the equator at zoom 3. */
const val metersPerPixelZoom3 = 2 * Math.PI * 6378137.0 / 2048

class ItemsTest {
    @get:Rule
    val rule = createComposeRule()

    /** How many pixels of the square around (x, y) have this colour. */
    private fun count(rgb: Int, x: Int, y: Int, radius: Int): Int {
        val image = rule.onRoot().captureToImage().toAwtImage()
        // Counts a (2·radius + 1)² square, for example 201 × 201 for radius 100, after masking off
        // alpha. The square must lie inside the capture, since getRGB throws beyond the image.
        return (x - radius..x + radius).sumOf { px -> (y - radius..y + radius).count { py -> image.getRGB(px, py) and 0xFFFFFF == rgb } }
    }

    @Test
    fun markerSitsOnItsAnchorOnEachCopyOfTheWorldAndTakesThePress() {
        val events = MapEvents()
        val log = mutableListOf<String>()
        var topLeftHovered = false
        rule.setContent {
            TestMap(events, zoom = 0) {
                Marker(
                    Coordinates(0.0, 90.0), DoubleOffset(0.0, 1.0),
                    onHover = { log += "hover $it" }, onClick = { log += "${it.action}" },
                    onShortPress = { log += "short" }, onLongPress = { log += "long" },
                ) { Box(Modifier.size(20.dp).testTag("marker")) }
                // Anchored at its top-left, this box covers x 192..212 and y 256..276 at zoom 0,
                // which the hover probe at (200, 264) hits.
                Marker(Coordinates(0.0, -90.0), DoubleOffset(0.0, 0.0), onHover = { topLeftHovered = it }) { Box(Modifier.size(20.dp)) }
            }
        }
        // Zoom 0: the 256 px world spans x 128..384, so longitude 90 lies at x 320 and, a turn west, at 64
        val places = rule.onAllNodesWithTag("marker").fetchSemanticsNodes().map { it.positionInRoot }
        // Anchor (0, 1) puts the box's bottom-left on the point, so its top is 256 − 20 = 236.
        // Sorting by x fixes the order of the two copies.
        assertEquals(listOf(Offset(64f, 236f), Offset(320f, 236f)), places.sortedBy { it.x })
        // Top-left anchoring: the size arrives after the first frame and the place stays
        rule.mouse { moveTo(Offset(200f, 264f)) }
        assertTrue(topLeftHovered)
        // (330, 246) lies inside the copy covering x 320..340 and y 236..256.
        rule.mouse { moveTo(Offset(330f, 246f)) }
        rule.mouse { press() }
        rule.mouse { release() }
        rule.mouse { press() }
        rule.holdLong()
        rule.mouse { release() }
        // The log is sorted because the flows deliver concurrently, and upper case sorts first.
        // The quick click gives PRESS, RELEASE and short; the held one gives PRESS, RELEASE and
        // long but no second short; hover is reported once, on entry.
        assertEquals(listOf("PRESS", "PRESS", "RELEASE", "RELEASE", "hover true", "long", "short"), log.sorted())
        // The marker takes both presses, so none reaches the map's callbacks.
        assertTrue(events.presses.isEmpty() && events.longPresses.isEmpty())
    }

    @Test
    fun markersWithASharedContextAreHoveredAndSelected() {
        lateinit var a: ItemSelectionState
        lateinit var b: ItemSelectionState
        rule.setContent {
            TestMap {
                val context = rememberSelectionContext()
                val state by context.flow.collectAsState()
                a = ItemSelectionState(state, context.selectionEmitter, context.selectionUpdater, "a")
                b = ItemSelectionState(state, context.selectionEmitter, context.selectionUpdater, "b")
                Marker(Coordinates(0.0, -11.25), a) { Box(Modifier.size(20.dp)) }
                Marker(Coordinates(0.0, 11.25), b) { Box(Modifier.size(20.dp)) }
            }
        }
        // x 192 is 64 px, or 11.25°, left of centre at zoom 3, which is a's longitude.
        rule.mouse { moveTo(Offset(192f, 256f)) }
        assertTrue(a.hovered && !b.hovered && !a.selected)
        rule.mouse { press() }
        rule.mouse { release() }
        assertTrue(a.selected && !b.selected)
        rule.mouse { moveTo(Offset(320f, 256f)) }
        rule.mouse { press() }
        rule.mouse { release() }
        // The state holds one hovered id and one selected id, so hovering and clicking b takes
        // both from a.
        assertTrue(b.hovered && b.selected && !a.hovered && !a.selected)
    }

    @Test
    fun movableMarkerFollowsTheDragWhileTheMapStaysAndLetsGo() {
        val events = MapEvents()
        var pin by mutableStateOf(Coordinates(0.0, 0.0))
        rule.setContent {
            TestMap(events) {
                val context = rememberSelectionContext()
                val state by context.flow.collectAsState()
                MovableMarker(pin, { pin = it }, ItemSelectionState(state, context.selectionEmitter, context.selectionUpdater, "pin")) {
                    Box(Modifier.size(20.dp))
                }
            }
        }
        rule.mouse { moveTo(viewCenter) }
        rule.mouse { press() }
        rule.dragBy(40f, 0f)
        rule.mouse { release() }
        // 40 px of the 2048 px world
        assertEquals(Coordinates(0.0, 7.03125), pin)
        // Moved from code 8 px back under the pointer, then grabbed again: it keeps its grab offset
        pin = Coordinates(0.0, 5.625)
        rule.mouse { press() }
        rule.dragBy(40f, 0f)
        rule.mouse { release() }
        // 5.625° is 32 px, so the pin sits 8 px left of the pointer at 296. After another 40 px it
        // is 32 + 40 = 72 px from centre, which is 12.65625°, so it keeps that gap instead of
        // jumping to the pointer.
        assertEquals(Coordinates(0.0, 12.65625), pin)
        // Neither marker drag panned the map.
        assertTrue(events.dragged.isEmpty())
        rule.mouse { moveTo(Offset(100f, 100f)) }
        rule.mouse { press() }
        rule.dragBy(20f, 0f)
        rule.mouse { release() }
        // A drag that starts at (100, 100), away from the marker, pans the map and leaves the pin
        // where it was.
        assertEquals(Coordinates(0.0, 12.65625), pin)
        assertTrue(events.dragged.isNotEmpty())
    }

    @Test
    fun polylineFillsItsShapeWithEachPattern() {
        var fill by mutableStateOf<FillPattern>(FillPattern.Solid(Color.Red))
        rule.setContent {
            TestMap {
                val corners = listOf(Coordinates(20.0, -22.5), Coordinates(20.0, 22.5), Coordinates(-20.0, 22.5), Coordinates(-20.0, -22.5))
                Polyline(corners, Color.Black, 1f, fill, closed = true)
            }
        }
        // The square spans about 128..384 on both axes
        val inside = mutableMapOf<String, Int>()
        for (pattern in listOf(FillPattern.Solid(Color.Red), FillPattern.Hatched(Color.Red), FillPattern.Crossed(Color.Red), FillPattern.Dotted(Color.Red))) {
            fill = pattern
            // Lets the new pattern recompose and draw before the capture.
            rule.waitForIdle()
            inside[pattern::class.simpleName!!] = count(0xFF0000, 256, 256, 100)
            // The square 10..110 lies outside the shape, so no pattern paints beyond the outline.
            assertEquals(0, count(0xFF0000, 60, 60, 50))
        }
        // The 201 × 201 square 156..356 lies inside the shape, and only a solid fill covers all of
        // it.
        assertEquals(201 * 201, inside["Solid"])
        // Crossing adds a second set of lines, so crossed covers more than hatched; the message
        // prints every count.
        assertTrue(inside.toString(), inside.getValue("Hatched") in 1 until inside.getValue("Crossed"))
        assertTrue(inside.toString(), inside.getValue("Dotted") in 1 until 201 * 201)
    }

    @Test
    fun editablePolylineVertexShowsItsHoverAndDrags() {
        var vertices by mutableStateOf(listOf(Coordinates(0.0, -22.5), Coordinates(0.0, 0.0)))
        rule.setContent {
            TestMap { EditablePolyline(vertices, { idx, coords -> vertices = vertices.toMutableList().also { it[idx] = coords } }) }
        }
        // The second vertex sits at the view's centre, and its handle changes colour there once
        // the pointer hovers it.
        assertEquals(0x1EAA3C, rule.pixel(256, 256))
        rule.mouse { moveTo(viewCenter) }
        assertEquals(0x1E5AE6, rule.pixel(256, 256))
        rule.mouse { press() }
        rule.dragBy(32f, 0f)
        rule.mouse { release() }
        // 32 px is 5.625°, and only the dragged vertex, index 1, moves.
        assertEquals(listOf(Coordinates(0.0, -22.5), Coordinates(0.0, 5.625)), vertices)
    }

    @Test
    fun ellipsesAndCirclesInPixelsOrMetresSectorsDonutsAndPatterns() {
        rule.setContent {
            TestMap {
                // The radius is the ground distance that 40 px span at the equator at zoom 3, so
                // the red edge falls between x 291 and x 301.
                Circle(Coordinates(0.0, 0.0), (40 * metersPerPixelZoom3).toFloat(), DistanceUnit.METERS, fillPattern = FillPattern.Solid(Color.Red))
                // Lower half of a 50×20 donut, turned a quarter clockwise: the left half of a 20×50 one
                Ellipse(
                    Coordinates(0.0, 33.75), 50f, 20f, inclination = 90f, sweepAngle = 180f, innerRadiusX = 20f, innerRadiusY = 8f,
                    strokeWidth = 1f, strokeColor = Color.Blue, fillPattern = FillPattern.Solid(Color.Blue),
                )
                Circle(Coordinates(0.0, -33.75), 40f, fillPattern = FillPattern.Dotted(Color.Green))
            }
        }
        assertEquals(0xFF0000, rule.pixel(256 + 35, 256))
        assertFalse(rule.pixel(256 + 45, 256) == 0xFF0000)
        // The ellipse centre at 33.75° lies 192 px right, at x 448. (438, 291) is 10 px left and
        // 35 px down: inside the 20 × 50 outline, since (10/20)² + (35/50)² = 0.74, but outside
        // the 8 × 20 hole.
        assertEquals(0x0000FF, rule.pixel(448 - 10, 256 + 35))
        assertFalse(rule.pixel(448 + 10, 256 + 35) == 0x0000FF)
        // 4 px left of the centre lies in the hole.
        assertFalse(rule.pixel(448 - 4, 256) == 0x0000FF)
        // The 51 × 51 square around the dotted circle's centre at x 64 fits inside its 40 px
        // radius, yet only part of it is green.
        assertTrue(count(0x00FF00, 64, 256, 25) in 1 until 51 * 51)
    }

    @Test
    fun spriteShowsAtItsOwnSizeOrFitted() {
        rule.setContent {
            Column {
                // Shown outside any map, at the sprite's own 16 × 16.
                Box(Modifier.testTag("own")) { Sprite(blueDot) }
                Box(Modifier.testTag("fitted")) { Sprite(blueDot, PxSize(40.px, 20.px)) }
            }
        }
        rule.onNodeWithTag("own").assertWidthIsEqualTo(16.dp).assertHeightIsEqualTo(16.dp)
        // With the aspect kept, fitting 40 × 20 takes the smaller side for both.
        rule.onNodeWithTag("fitted").assertWidthIsEqualTo(20.dp).assertHeightIsEqualTo(20.dp)
    }

    @Test
    fun spriteFitsTheNarrowSideOrStretches() {
        rule.setContent {
            Column {
                Box(Modifier.testTag("narrow")) { Sprite(blueDot, PxSize(10.px, 40.px)) }
                Box(Modifier.testTag("stretched")) { Sprite(blueDot, PxSize(40.px, 20.px), keepAspectRatio = false) }
            }
        }
        rule.onNodeWithTag("narrow").assertWidthIsEqualTo(10.dp).assertHeightIsEqualTo(10.dp)
        // Without a kept aspect, the sprite takes the given size exactly.
        rule.onNodeWithTag("stretched").assertWidthIsEqualTo(40.dp).assertHeightIsEqualTo(20.dp)
    }

    @Test
    fun geolocatedContentGetsItsOffsetOnlyInView() {
        val offsets = mutableSetOf<IntOffset>()
        rule.setContent {
            TestMap {
                Geolocated(Coordinates(0.0, 11.25)) { offsets += it }
                Geolocated(Coordinates(0.0, 100.0)) { offsets += it }
                // Just right of the view, but within the extension
                Geolocated(Coordinates(0.0, 46.0), extension = PxSize(20.px, 20.px)) { offsets += it }
            }
        }
        // 11.25° lies 64 px right, at x 320. 100° lies about 569 px right, off the view, so it
        // gets no offset. 46° gives 517: past the right edge at 512 but within the 20 px
        // extension. A set absorbs repeats from recomposition.
        assertEquals(setOf(IntOffset(320, 256), IntOffset(517, 256)), offsets)
    }

    @Test
    fun popupShowsItsOptionsAndAClickRunsOneAndHides() {
        val clicked = mutableListOf<Coordinates>()
        lateinit var popup: PopupContext
        rule.setContent {
            TestMap {
                popup = rememberPopupContext()
                Popup(popup)
            }
        }
        // Run on the UI thread once idle, since it changes composed state.
        rule.runOnIdle { popup.show(Coordinates(0.0, 11.25), listOf(PopupItem("Here") { clicked += it }, PopupItem("There") {})) }
        rule.onNodeWithText("There").assertExists()
        val place = rule.onNodeWithText("Here").fetchSemanticsNode().boundsInWindow
        // The point maps to (320, 256), and the option appears just right of it and below it.
        assertTrue(place.toString(), place.left in 320f..340f && place.top in 256f..280f)
        rule.onNodeWithText("Here").performClick()
        rule.onNodeWithText("Here").assertDoesNotExist()
        // The action receives the coordinates the popup was shown at.
        assertEquals(listOf(Coordinates(0.0, 11.25)), clicked)
    }
}
