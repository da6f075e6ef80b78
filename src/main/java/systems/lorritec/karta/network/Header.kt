package systems.lorritec.karta.network

/**
 * A header sent with every tile request to a TileServer.
 */
data class Header(
  val key: String,
  val value: String,
)
