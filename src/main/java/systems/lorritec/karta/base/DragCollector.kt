/*
 * Turns each drag delta from the collected flow into a new map center. The pixel offset is divided
 * by the tile size and subtracted from the shared center state. The result passes through the zoom
 * level's curtail before being stored and reported as coordinates.
 */
package systems.lorritec.karta.base

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import systems.lorritec.karta.conversion.convertToLatLong
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.ZoomLevel
import systems.lorritec.karta.data.div
import systems.lorritec.karta.data.px
import systems.lorritec.karta.input.DeltaPosition
import systems.lorritec.karta.kartaTileSize

class DragCollector<T>(
    private val zoom: ZoomLevel,
    private val onMapDragged: suspend (Coordinates) -> Unit,
    private var center: MutableState<DoubleOffset>
) : FlowCollector<DeltaPosition>{

    override suspend fun emit(deltaPosition: DeltaPosition) {
        with(deltaPosition.diff) {
            // Move the center against the drag, measured in tiles
            center.value = zoom.curtail(
                DoubleOffset(
                    center.value.x - (x.px / kartaTileSize).value,
                    center.value.y - (y.px / kartaTileSize).value
                )
            )
            // Reports the center as stored after curtail, converted at the current zoom level, so
            // the callback matches the shared state.
            onMapDragged(convertToLatLong(zoom.level, center.value))
        }
    }
}
