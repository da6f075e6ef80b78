/*
 * Feeds every drag delta from the pointer flows into a DragOffsetCollector, suspending until the
 * drag flow completes or the calling coroutine is cancelled.
 */
package systems.lorritec.karta.composables

import androidx.compose.runtime.MutableState
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.input.PointerFlows

internal suspend fun collectDragOffsets(
    pointerEvents: PointerFlows,
    offset: MutableState<Coordinates>,
    coordsSetter: (Coordinates) -> Unit,
) {
    pointerEvents.dragFlow.collect(
        DragOffsetCollector(
            offset,
            coordsSetter
        )
    )
}
