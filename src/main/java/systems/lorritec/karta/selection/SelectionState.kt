/*
 * Immutable hover, selection and grab values shared through the selection flow.
 */
package systems.lorritec.karta.selection

/**
 * Defaults (emptySelection, false) form the initial value of each remembered flow.
 */
data class SelectionState(
    val currentHover: String = emptySelection,
    val currentSelection: String = emptySelection,
    val grabbing: Boolean = false,
)
