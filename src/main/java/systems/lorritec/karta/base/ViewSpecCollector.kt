/*
 * Applies incoming view specs to the shared zoom and center state. A zoom alone rescales the
 * current center. A center is converted to tile coordinates at the zoom then in effect.
 */
package systems.lorritec.karta.base

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import systems.lorritec.karta.conversion.convertToTileCoordinates
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.ViewSpec
import systems.lorritec.karta.data.ZoomSpecs
import kotlin.math.pow

internal class ViewSpecCollector(
    private val minZoom: Int,
    private val maxZoom: Int,
    private val zoomSpecsState: MutableState<ZoomSpecs>,
    private val centerState: MutableState<DoubleOffset>,
): FlowCollector<ViewSpec> {
    override suspend fun emit(value: ViewSpec) {
        value.zoom?.also {
            val oldZoom = zoomSpecsState.value.value
            zoomSpecsState.value = ZoomSpecs(it, minZoom, maxZoom)
            // Keep the same center point when only the zoom changes
            if (value.centerCoordinates == null) {
                // Each level doubles tile coordinates: going from zoom 3 to 5 multiplies (2,1) by
                // 4, giving (8,4).
                centerState.value = centerState.value.scale(2.0.pow(it - oldZoom))
            }
        }
        value.centerCoordinates?.also {
            // Reads zoomSpecsState after the update above, so a spec with both fields places the
            // center at the new zoom.
            centerState.value = convertToTileCoordinates(zoomSpecsState.value.value, it)
        }
    }
}
