package systems.lorritec.karta.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntOffset
import systems.lorritec.karta.base.LocalConverter
import systems.lorritec.karta.conversion.Converter
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.PxSize

@Composable
fun Geolocated(
    coordinates: Coordinates,
    offset: IntOffset? = null,
    extension: PxSize? = null,
	wrapLongitude: Boolean = true,
    content: @Composable (IntOffset) -> Unit,
) {
    val converter = LocalConverter.current
    // Recomputed when any of the inputs changes, such as a size that arrives after the first layout.
    val coordsOffsets = remember(coordinates, converter, offset, extension, wrapLongitude) {
        with (offset ?: IntOffset.Zero) {
            buildList {
                // Also try one full turn west and east so the item shows on wrapped copies of the map
                for (turn in if (wrapLongitude) listOf(0, -360, 360) else listOf(0)) {
                    val turnCoords = coordinates.copy(longitude = coordinates.longitude + turn)
                    // The given offset is subtracted from each screen position.
                    val position = converter.convertToOffset(turnCoords) - this@with
                    if (converter.insideView(turnCoords, extension))
                        add(position)
                }
            }
        }
    }

    // Content runs once per visible copy, and not at all when none is in view.
    for (coords in coordsOffsets)
        content(coords)
}
