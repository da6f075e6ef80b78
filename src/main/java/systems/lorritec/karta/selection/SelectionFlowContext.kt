package systems.lorritec.karta.selection

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The selection state that a group of items shares, with the two ways to write it.
 */
data class SelectionFlowContext(
    val flow: MutableStateFlow<SelectionState>,
    val selectionEmitter: suspend (SelectionState) -> Unit,
    val selectionUpdater: ((SelectionState) -> SelectionState) -> Unit,
)
