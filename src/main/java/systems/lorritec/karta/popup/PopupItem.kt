package systems.lorritec.karta.popup

import systems.lorritec.karta.data.Coordinates

/**
 * Defines the clickable item inside the popup
 *
 * @param label The text shown to the user
 * @param onClick The callback when pushing the item
 */
data class PopupItem(
  val label: String,
  val onClick: (Coordinates) -> Unit,
)
