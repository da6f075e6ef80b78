/*
 * Pairs optional coordinates with popup items; null and empty by default.
 */
package systems.lorritec.karta.popup

import systems.lorritec.karta.data.Coordinates

data class PopupState(
    val coordinates: Coordinates? = null,
    val options: List<PopupItem> = listOf(),
)
