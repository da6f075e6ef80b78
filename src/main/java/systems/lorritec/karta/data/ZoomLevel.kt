package systems.lorritec.karta.data

/**
 * Stores level, increment/decrement methods, and helpers that wrap values into the level's range
 */
data class ZoomLevel(
    val level: Int,
    val increment: () -> Unit,
    val decrement: () -> Unit
) {
    private val maxSize = 1.shl(level).toDouble()
    /**
     * Wraps into [0, 2^level) by repeated steps, e.g. at level 3, -1.0 becomes 7.0 and 17.0
     * becomes 1.0. NaN skips both loops and comes back unchanged.
     */
    fun curtail(value: Double): Double {
        var curtailed = value
        while (curtailed < 0) {
            curtailed += maxSize
        }
        while (curtailed >= maxSize) {
            curtailed -= maxSize
        }
        return curtailed
    }

    fun curtail(coords: DoubleOffset): DoubleOffset {
        val (x, y) = coords
        return DoubleOffset(curtail(x), curtail(y))
    }
}
