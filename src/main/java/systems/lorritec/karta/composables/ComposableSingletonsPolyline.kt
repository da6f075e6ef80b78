/*
 * Holds one shared composable that draws a vertex marker sprite: blueDot while hovered, otherwise
 * greenDot.
 */
package systems.lorritec.karta.composables

import androidx.compose.runtime.Composable
import systems.lorritec.karta.selection.ItemSelectionState

internal object ComposableSingletonsPolyline {
  val vertexDot: @Composable (ItemSelectionState) -> Unit = { itemState ->
    Sprite(when(itemState.hovered) {
      true -> blueDot
      false -> greenDot
    })
  }
}
