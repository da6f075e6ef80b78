package systems.lorritec.karta.network

/**
 * A layer in the tile map.
 * Multiple layers can be overlayed using different sources.
 */
data class TileLayer(
  val source: TileSource,
  val alpha: Float = 1.0f,
)
