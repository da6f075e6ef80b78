package systems.lorritec.karta.conversion

import kotlin.math.PI

/**
 * Equatorial radius of the WGS84 ellipsoid, used by Web Mercator.
 */
const val earthRadiusMeters = 6378137.0

const val radiansToDegrees = 180 / PI
