/*
 * Holds a rectangle by its top-left and bottom-right integer corners.
 */
package systems.lorritec.karta.data

import androidx.compose.ui.unit.IntOffset

data class TileRegion(val topLeft: IntOffset, val bottomRight: IntOffset)
