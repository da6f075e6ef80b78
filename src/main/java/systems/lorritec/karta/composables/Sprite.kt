/*
 * Draws a drawable resource as an image whose pixel size is converted to dp with the current
 * density, using the intrinsic size or a requested box, optionally keeping aspect ratio.
 */
package systems.lorritec.karta.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import systems.lorritec.karta.conversion.toDp
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.px

@Composable
fun Sprite(resource: DrawableResource, dimensions: PxSize? = null, keepAspectRatio: Boolean = true) {
  val pinPainter = painterResource(resource)
  val density = LocalDensity.current.density

  val finalDimensions = remember(pinPainter, dimensions, keepAspectRatio) {
    // The requested size is used unchanged only when one is given and aspect ratio is not kept.
    if (dimensions != null && keepAspectRatio.not()) {
      return@remember dimensions
    }

    val spriteWidth = pinPainter.intrinsicSize.width
    val spriteHeight = pinPainter.intrinsicSize.height

    if (dimensions == null) {
      PxSize(spriteWidth.px, spriteHeight.px)
    } else {
      // Each deformation is the intrinsic-to-requested ratio for one axis, and the larger one sets
      // the scale. For example, a 200x100 sprite in a 100x100 box gives 2 and 1, so the result is
      // 100x50.
      val widthDeformation = spriteWidth / dimensions.width.value
      val heightDeformation = spriteHeight / dimensions.height.value
      if (widthDeformation > heightDeformation) {
        val proportionalHeight = spriteHeight / widthDeformation
        PxSize(dimensions.width, proportionalHeight.px)
      } else {
        val proportionalWidth = spriteWidth / heightDeformation
        PxSize(proportionalWidth.px, dimensions.height)
      }
    }
  }

  Image(
    painter = pinPainter,
    contentDescription = null,
    modifier = Modifier
      .width(finalDimensions.width.toDp(density))
      .height(finalDimensions.height.toDp(density)),
  )
}
