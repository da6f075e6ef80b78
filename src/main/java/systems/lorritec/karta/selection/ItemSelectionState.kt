/*
 * Gives one item, by its id, a read view of the shared selection state and writes through updater,
 * so there is one hovered id and one selected id across the group. The getters read the state the
 * item was built with and change only when it is rebuilt.
 */
package systems.lorritec.karta.selection

/**
 * One item's view of the shared [SelectionState]; its setters write through the context, so every
 * item sharing it sees the change.
 */
data class ItemSelectionState(
    val state: SelectionState,
    val emitter: suspend (SelectionState) -> Unit,
    val updater: ((SelectionState) -> SelectionState) -> Unit,
    val itemId: String,
) {
    val hovered get() = state.currentHover == itemId

    val selected get() = state.currentSelection == itemId

    val grabbed get() = selected && state.grabbing

    fun setHovered() = updater { it.copy(currentHover = itemId) }

    /**
     * Clears only its own hover, so leaving one item never wipes another item's newer hover.
     */
    fun clearHovered() = updater { if (it.currentHover == itemId) it.copy(currentHover = emptySelection) else it }

    fun setSelected() = updater { it.copy(currentSelection = itemId) }

    fun setClicked() = updater { it.copy(currentSelection = itemId, grabbing = true) }

    fun clearGrabbing() = updater { it.copy(grabbing = false) }
}
