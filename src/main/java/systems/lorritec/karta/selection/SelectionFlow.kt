package systems.lorritec.karta.selection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Creates a state hoisting context provider, meant to be instantiated high in the composable hierarchy and passed down to
 * nested selectables, such as [KartaPiece]s and [KartaEdge]s.
 */
@Composable
fun rememberSelectionContext(): SelectionFlowContext {
    val flow = remember { MutableStateFlow(SelectionState()) }
    // Remembered against flow, so every recomposition reuses the same lambda in the context.
    val emitter = remember<suspend (SelectionState) -> Unit>(flow) {
        { newState: SelectionState -> flow.emit(newState) }
    }
    // update may rerun transform when writes race, so transform should have no side effects.
    val updater = remember(flow) {
        { transform: (SelectionState) -> SelectionState -> flow.update(transform) }
    }
    return SelectionFlowContext(flow, emitter, updater)
}
