/*
 * Keeps popup state for Compose: rememberPopupContext stores a PopupState in remembered state and
 * pairs it with its setter, show writes coordinates and items through that setter, and hide writes
 * a fresh PopupState.
 */
package systems.lorritec.karta.popup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import systems.lorritec.karta.data.Coordinates

data class PopupContext internal constructor(
  val value: PopupState,
  private val setter: (PopupState) -> Unit,
) {

  val hasContents get() = value.coordinates != null

  fun hide() {
    setter(PopupState())
  }

  fun show(coordinates: Coordinates, options: List<PopupItem>) {
    // An empty list leaves the current state untouched, so a popup already shown stays open.
    if (options.isEmpty()) return
    // Each option also closes the popup after its own callback ran
    val decoratedOptions = options.map { item ->
      PopupItem(item.label) { coords ->
        item.onClick(coords)
        hide()
      }
    }
    setter(PopupState(coordinates, decoratedOptions))
  }
}

@Composable
fun rememberPopupContext(): PopupContext {
  // Each recomposition builds a new PopupContext around the same remembered state.
  val (value, setValue) = remember { mutableStateOf(PopupState()) }
  return PopupContext(value, setValue)
}
