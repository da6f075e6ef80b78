/*
 * Draws a dropdown menu at the screen position that Geolocated gives for the context's
 * coordinates, with one entry per option.
 */
package systems.lorritec.karta.popup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import systems.lorritec.karta.composables.Geolocated

@Composable
fun Popup(context: PopupContext) {
    val (coordinates, options) = context.value
    // Null coordinates draw nothing.
    coordinates ?: return

    Geolocated(coordinates) { position ->
        Box(modifier = Modifier.offset { position }, contentAlignment = Alignment.TopStart) {
            // Always expanded while drawn; dismissal goes through context.hide().
            DropdownMenu(expanded = true, onDismissRequest = { context.hide() }) {
                options.forEach { item ->
                    DropdownMenuItem(onClick = { item.onClick(coordinates) }) {
                        Text(item.label)
                    }
                }
            }
        }
    }
}
