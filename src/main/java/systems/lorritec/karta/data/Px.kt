package systems.lorritec.karta.data

import androidx.compose.runtime.Immutable

/**
 * Float in Pixels
 */
@Immutable
data class Px(val value: Float)
