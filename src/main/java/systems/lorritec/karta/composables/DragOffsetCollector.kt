/*
 * Turns each drag delta into map coordinates by adding the stored offset to the pointer's current
 * coordinates, then passes the wrapped result to the setter.
 */
package systems.lorritec.karta.composables

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import systems.lorritec.karta.conversion.wrapLongitude
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.input.DeltaPosition

internal class DragOffsetCollector(
    private val offset: MutableState<Coordinates>,
    private val coordsSetter: (Coordinates) -> Unit
) : FlowCollector<DeltaPosition> {
    override suspend fun emit(deltaPosition: DeltaPosition) {
        // The offset is read on every emit, so changes to it affect later drag events.
        val newCoordinates = deltaPosition.current.coordinates + offset.value

        // Snap longitude for wrap-around, but do NOT clamp latitude
        coordsSetter(newCoordinates.wrapLongitude())
    }
}
