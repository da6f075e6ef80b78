/*
 * Declares each bundled drawable as a lazily built DrawableResource, reached through an extension
 * property on Res.drawable, plus a collector that registers all three in a map. Each resource has
 * one qualifier-free ResourceItem whose path sits under the MD prefix.
 */
@file:OptIn(InternalResourceApi::class)

package systems.lorritec.karta.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix Res.readBytes and Res.getUri add, so "drawable/grid.png" here matches
 * Res.readBytes("drawable/grid.png").
 */
private const val MD: String = "composeResources/systems.lorritec.karta.resources/"

/**
 * The id carries a "drawable:" prefix, while the collector's key is the bare name "blueDot".
 */
private val blueDotLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:blueDot",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/blueDot.png", -1, -1),
    )
)
}

public val Res.drawable.blueDot: DrawableResource
  get() = blueDotLazy

private val greenDotLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:greenDot",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/greenDot.png", -1, -1),
    )
)
}

public val Res.drawable.greenDot: DrawableResource
  get() = greenDotLazy

private val gridLazy: DrawableResource by lazy {
      DrawableResource(
  "drawable:grid",
    setOf(
      ResourceItem(setOf(),
    "${MD}drawable/grid.png", -1, -1),
    )
)
}

public val Res.drawable.grid: DrawableResource
  get() = gridLazy

/**
 * The shown code calls this only from the allDrawableResources initializer; put overwrites on a
 * repeated key.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("blueDot", Res.drawable.blueDot)
  map.put("greenDot", Res.drawable.greenDot)
  map.put("grid", Res.drawable.grid)
}
