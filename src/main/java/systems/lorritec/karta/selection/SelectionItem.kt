package systems.lorritec.karta.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** Default, empty selection value. */
const val emptySelection: String = ""

/**
 * Adds the selection flow to a [KartaPiece] or [KartaEdge].
 * A [KartaPiece] or [KartaEdge] becomes "selectable" if it is being wrapped in it.
 * @param selectionContext The rendered selection context.
 * @param itemId The ID that uniquely identifies this piece.
 * @param content What will be rendered, and should be hoisted by the relevant grouping (ex.: all children of one branch).
 */
@Composable
internal fun SelectionItem(
    selectionContext: SelectionFlowContext,
    itemId: String,
    content: @Composable (ItemSelectionState) -> Unit,
) {
    // Holds an empty SelectionState, not the flow's current value, until the collector's first
    // emission replaces it.
    val itemState = remember(selectionContext, itemId) {
        mutableStateOf(
            ItemSelectionState(
                SelectionState(),
                selectionContext.selectionEmitter,
                selectionContext.selectionUpdater,
                itemId,
            )
        )
    }
    // Restarts collection when the context or id changes, and cancels it when the item leaves
    // composition.
    LaunchedEffect(selectionContext, itemId) {
        val (flow, emitter, updater) = selectionContext
        // Collecting a StateFlow never returns and may skip intermediate states, keeping only the
        // latest.
        flow.collect { state ->
            itemState.value = ItemSelectionState(state, emitter, updater, itemId)
        }
    }
    content(itemState.value)
}
