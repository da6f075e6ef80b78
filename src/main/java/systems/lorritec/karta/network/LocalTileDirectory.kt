package systems.lorritec.karta.network

/**
 * The tile composable will use the files from a local directory
 *
 * @param path The local filesystem path to a directory
 * @param extension The file extension for all image files in the directory
 * @param tms Should the Y tile number by flipped as in Tile Map Service convention
 */
data class LocalTileDirectory(
  val path: String,
  val extension: String = "png",
  val tms: Boolean = false,
) : TileSource
