package systems.lorritec.karta

import systems.lorritec.karta.data.Px
import systems.lorritec.karta.data.px

/**
 * The pixel size of one map tile.
 */
val kartaTileSize: Px = 256.px
