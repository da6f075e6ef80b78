/*
 * Watches pointer moves and calls onHover only when the pointer enters or leaves the marker's tile
 * region, keeping the current hover flag in the shared isHovered state.
 */
package systems.lorritec.karta.composables

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import systems.lorritec.karta.data.TileRegion
import systems.lorritec.karta.input.PointerFlows
import systems.lorritec.karta.input.isInside

suspend fun CoroutineScope.markerHoverTracking(
    pointerEvents: PointerFlows,
    ownExtension: TileRegion,
    onHover: suspend (scope: CoroutineScope, pointerInside: Boolean) -> Unit,
    isHovered: MutableState<Boolean>
) {
    pointerEvents.moveFlow.collect { moveEvent ->
        val moveInside = moveEvent?.let { it.isInside(ownExtension) } ?: false
        // Report only changes of the hover state
        if (moveInside != isHovered.value) {
            isHovered.value = moveInside
            onHover(this, moveInside)
        }
    }
}
