/*
 * Unit tests that fix the numeric and state rules of the map code: dp and pixel arithmetic, tile
 * coordinates with 2^zoom tiles per side, longitude wrapping, zoom bounds, region overlap and
 * pointer hit tests, an exclusive flow listener, selection and popup state, meter scaling and
 * bundled drawables. Each test builds its own values and shares nothing with the others. The
 * flow-based test runs its collector on Dispatchers.Unconfined, so values are handled as they are
 * set, before the assertions run.
 */
package systems.lorritec.karta

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.lorritec.karta.composables.greenDot
import systems.lorritec.karta.conversion.Converter
import systems.lorritec.karta.conversion.convertToLatLong
import systems.lorritec.karta.conversion.convertToTileCoordinates
import systems.lorritec.karta.conversion.toDp
import systems.lorritec.karta.conversion.toPx
import systems.lorritec.karta.conversion.wrapLongitude
import systems.lorritec.karta.data.BoundingBox
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.DpSize
import systems.lorritec.karta.data.Px
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.TileRegion
import systems.lorritec.karta.data.ZoomLevel
import systems.lorritec.karta.data.ZoomSpecs
import systems.lorritec.karta.data.defineTileRegion
import systems.lorritec.karta.data.div
import systems.lorritec.karta.data.intersects
import systems.lorritec.karta.data.minus
import systems.lorritec.karta.data.plus
import systems.lorritec.karta.data.px
import systems.lorritec.karta.data.times
import systems.lorritec.karta.data.toIntOffset
import systems.lorritec.karta.input.PointerPosition
import systems.lorritec.karta.input.exclusiveListener
import systems.lorritec.karta.input.isInside
import systems.lorritec.karta.popup.PopupContext
import systems.lorritec.karta.popup.PopupItem
import systems.lorritec.karta.popup.PopupState
import systems.lorritec.karta.resources.Res
import systems.lorritec.karta.resources.allDrawableResources
import systems.lorritec.karta.resources.blueDot
import systems.lorritec.karta.resources.greenDot
import systems.lorritec.karta.selection.ItemSelectionState
import systems.lorritec.karta.selection.SelectionState

class RulesTest {
    @Test
    fun helpersConvertDensityPixelsSizesAndOffsets() {
        // Density multiplies dp into px: 10 dp at density 3 gives 30 px, and toDp divides back.
        assertEquals(Px(30f), 10.dp.toPx(3f))
        assertEquals(10.dp, Px(30f).toDp(3f))
        // The Int overload yields a whole number: 5 / 2 = 2.5 comes back as 2.
        assertEquals(2, 5.toDp(2f))
        assertEquals(PxSize(Px(20f), Px(8f)), DpSize(10.dp, 4.dp).toPx(2f))
        assertEquals(DpSize(Dp(5f), Dp(2f)), PxSize(Px(10f), Px(4f)).toDp(2f))
        assertEquals(Px(7f), (Px(3f) + Px(4f)) * 2 / 2f)
        // Px mixes with Float and Int operands: 5 - 2.5 + 0 gives 2.5.
        assertEquals(Px(2.5f), (5.px - 2.5f) + 0)
        assertEquals(Px(2.5f), Px(5f) / 2)
        assertEquals(Px(5f), PxSize(Px(10f), Px(4f)).halfWidth)
        assertEquals(DpSize(5.dp, 2.dp), DpSize(10.dp, 4.dp) / 2)
        // The end corner is the start plus the size, with fractions dropped: 3 + 10.9 gives 13,
        // and 4 + 20 gives 24.
        assertEquals(TileRegion(IntOffset(3, 4), IntOffset(13, 24)), defineTileRegion(IntOffset(3, 4), PxSize(10.9.px, 20.px)))
        assertEquals(DoubleOffset(2.0, 3.0), DoubleOffset(3.0, 4.0) - DoubleOffset(1.0, 1.0))
        // Conversion truncates toward zero rather than rounding: 2.7 gives 2 and -2.7 gives -2.
        assertEquals(IntOffset(2, -2), DoubleOffset(1.35, -1.35).scale(2.0).toIntOffset())
    }

    @Test
    fun latLongAndTileCoordinatesAtKnownPointsAndBack() {
        // At zoom 3 the world is 8 tiles wide, so latitude 0 and longitude 0 fall in the middle,
        // at 4, 4.
        assertEquals(DoubleOffset(4.0, 4.0), convertToTileCoordinates(3, Coordinates(0.0, 0.0)))
        // Tile origin 0, 0 is the north-west corner: longitude -180, and the top latitude of about
        // 85.05 degrees.
        val corner = convertToLatLong(3, DoubleOffset(0.0, 0.0))
        assertNear(85.0511287798, corner.latitude, 1e-9)
        assertNear(-180.0, corner.longitude)
        val place = Coordinates(48.2, 16.4)
        // A round trip at zoom 10 must return the start point to within 1e-9 degrees.
        val back = convertToLatLong(10, convertToTileCoordinates(10, place))
        assertNear(place.latitude, back.latitude, 1e-9)
        assertNear(place.longitude, back.longitude, 1e-9)
    }

    @Test
    fun wrapLongitudeKeepsLongitudesInMinus180Exclusive180Inclusive() {
        // -180 is excluded, so it becomes 180, and 540 minus 360 also gives 180.
        assertEquals(180.0, Coordinates(1.0, -180.0).wrapLongitude().longitude, 0.0)
        assertEquals(180.0, Coordinates(1.0, 180.0).wrapLongitude().longitude, 0.0)
        assertEquals(180.0, Coordinates(1.0, 540.0).wrapLongitude().longitude, 0.0)
        // Values just outside the range move by 360: -190 gives 170 and 190 gives -170. Latitude
        // is left unchanged.
        assertEquals(170.0, Coordinates(1.0, -190.0).wrapLongitude().longitude, 0.0)
        assertEquals(-170.0, Coordinates(1.0, 190.0).wrapLongitude().longitude, 0.0)
        assertEquals(1.0, Coordinates(1.0, 190.0).wrapLongitude().latitude, 0.0)
    }

    @Test
    fun zoomLevelCurtailsIntoTheWorld() {
        val level = ZoomLevel(3, {}, {})
        // At zoom 3 values wrap into 0 to 8: -1 gives 7, 8 gives 0 and 17 gives 1.
        assertEquals(7.0, level.curtail(-1.0), 0.0)
        assertEquals(0.0, level.curtail(8.0), 0.0)
        assertEquals(1.0, level.curtail(17.0), 0.0)
        // Both axes of an offset wrap the same way: -0.5 gives 7.5 and 8.5 gives 0.5.
        assertEquals(DoubleOffset(7.5, 0.5), level.curtail(DoubleOffset(-0.5, 8.5)))
    }

    @Test
    fun zoomSpecsStopAtTheirBounds() {
        // The first argument is the current value, between 0 and 4.
        val top = ZoomSpecs(4, 0, 4)
        assertFalse(top.incrementable())
        // At a bound the same instance comes back, not an equal copy.
        assertSame(top, top.increment())
        assertEquals(3, top.decrement().value)
        val bottom = ZoomSpecs(0, 0, 4)
        assertFalse(bottom.decrementable())
        assertSame(bottom, bottom.decrement())
        assertEquals(1, bottom.increment().value)
    }

    @Test
    fun tileRegionsIntersectWhenTheyTouchOrOverlapButNotWhenApart() {
        val region = TileRegion(IntOffset(0, 0), IntOffset(256, 256))
        // Edges are inclusive, so regions that only share the line x = 256 still intersect.
        assertTrue(region.intersects(TileRegion(IntOffset(256, 0), IntOffset(512, 256))))
        assertTrue(region.intersects(TileRegion(IntOffset(100, 100), IntOffset(300, 300))))
        assertTrue(region.intersects(TileRegion(IntOffset(10, 10), IntOffset(20, 20))))
        // A one-pixel gap is enough to separate regions, on either axis.
        assertFalse(region.intersects(TileRegion(IntOffset(257, 0), IntOffset(512, 256))))
        assertFalse(region.intersects(TileRegion(IntOffset(0, -100), IntOffset(256, -1))))
    }

    @Test
    fun pointerIsInsideARegionUpToItsEdges() {
        val region = TileRegion(IntOffset(10, 10), IntOffset(20, 20))
        // Only the screen offset decides the hit, so the coordinates are a placeholder.
        fun at(x: Float, y: Float) = PointerPosition(Coordinates(0.0, 0.0), Offset(x, y)).isInside(region)
        // A fraction past the far edge still counts, as 20.9 against 20 shows.
        assertTrue(at(10f, 10f) && at(20f, 20f) && at(20.9f, 15f))
        // 9.5 before the near edge of 10 is outside, as is 21 past the far edge.
        assertFalse(at(21f, 15f) || at(9.5f, 15f) || at(15f, 21f) || at(15f, 9f))
    }

    @Test
    fun exclusiveListenerWithdrawsAtASecondCollectorAndGivesBackAtNone() {
        val counts = MutableStateFlow(0)
        val permissions = mutableListOf<Boolean>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The state flow starts at 0, so the collector sees that value before the five
        // assignments.
        scope.exclusiveListener(counts) { permissions += it }
        for (count in listOf(1, 2, 1, 0, 1)) counts.value = count
        scope.cancel()
        // Six counts produce three calls, so not every count causes a call. Permission is first
        // granted, then withdrawn, then granted again.
        assertEquals(listOf(true, false, true), permissions)
    }

    @Test
    fun itemSelectionFlagsAcrossTwoItems() {
        val flow = MutableStateFlow(SelectionState())
        // Each call builds a fresh state from the flow's current value, so it sees what earlier
        // calls wrote. One lambda emits a whole state, and the other applies an update function.
        fun item(id: String) = ItemSelectionState(flow.value, { flow.emit(it) }, { flow.value = it(flow.value) }, id)
        item("a").setHovered()
        // Clearing hover on one item leaves another item's hover in place.
        item("b").clearHovered()
        assertTrue(item("a").hovered)
        item("b").setHovered()
        // Once b holds the hover, clearing it on a no longer affects b.
        item("a").clearHovered()
        assertTrue(item("b").hovered && !item("a").hovered)
        item("a").setSelected()
        assertTrue(item("a").selected && !item("a").grabbed)
        // A click grabs b and drops a's selection, so one item holds the selection at a time.
        item("b").setClicked()
        assertTrue(item("b").grabbed && !item("a").selected && !item("a").grabbed)
        // Ending the grab leaves b selected.
        item("b").clearGrabbing()
        assertTrue(item("b").selected && !item("b").grabbed)
    }

    @Test
    fun popupShowWithNoOptionsChangesNothing() {
        var state = PopupState()
        // Each context works on the current state and writes its result back to the local
        // variable.
        fun context() = PopupContext(state) { state = it }
        // An empty option list opens nothing.
        context().show(Coordinates(1.0, 2.0), listOf())
        assertFalse(context().hasContents)
        context().show(Coordinates(1.0, 2.0), listOf(PopupItem("a") {}))
        // An empty list later neither moves nor closes the open popup, so its coordinates stay at
        // the first point.
        context().show(Coordinates(3.0, 4.0), listOf())
        assertEquals(Coordinates(1.0, 2.0), state.coordinates)
    }

    @Test
    fun metersToPixelsFollowsTheLatitudeOfTheViewCentre() {
        // Only the centre latitude varies. The centre is given as zoom-3 tile coordinates.
        fun converterAt(latitude: Double) = Converter(
            BoundingBox(Coordinates(0.0, 0.0), Coordinates(0.0, 0.0)), PxSize(VIEW.px, VIEW.px),
            convertToTileCoordinates(3, Coordinates(latitude, 0.0)), 3,
        )
        assertNear(1.0, converterAt(0.0).metersToPixels(metersPerPixelZoom3.toFloat()).toDouble(), 1e-5)
        // At 60 degrees the cosine is 0.5, so the same meters cover twice the pixels: 1 becomes 2.
        assertNear(2.0, converterAt(60.0).metersToPixels(metersPerPixelZoom3.toFloat()).toDouble(), 1e-5)
    }

    @Test
    fun bundledDrawablesAreListedAndReadable() {
        // The map keys are resource names, and exactly these three are bundled.
        assertEquals(setOf("blueDot", "greenDot", "grid"), Res.allDrawableResources.keys)
        assertEquals(Res.drawable.greenDot, greenDot)
        assertEquals(Res.allDrawableResources["blueDot"], Res.drawable.blueDot)
        // The PNG is read through its resource URI. The pixel is masked to its RGB bits, so alpha
        // does not affect the comparison.
        val blue = java.net.URI(Res.getUri("drawable/blueDot.png")).toURL().openStream().use { javax.imageio.ImageIO.read(it) }
        assertEquals(0x1E5AE6, blue.getRGB(8, 8) and 0xFFFFFF)
    }

    @Test
    fun readBytesGivesABundledPng() {
        // readBytes suspends, so runBlocking waits for it.
        val bytes = runBlocking { Res.readBytes("drawable/grid.png") }
        val image = javax.imageio.ImageIO.read(bytes.inputStream())
        assertEquals(256, image.width)
    }
}
