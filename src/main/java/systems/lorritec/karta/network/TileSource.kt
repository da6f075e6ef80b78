package systems.lorritec.karta.network

/**
 * Defines the source of map tiles
 */
sealed interface TileSource
