package systems.lorritec.karta.network

/**
 * The tile composable will use the files from a server
 *
 * @param tileUrl The server url to download image files
 * @param requestHeaders Any header required by server
 * @param tms Should the Y tile number by flipped as in Tile Map Service convention
 */
data class TileServer(
  val tileUrl: String,
  val requestHeaders: List<Header> = listOf(),
  val tms: Boolean = false,
) : TileSource
