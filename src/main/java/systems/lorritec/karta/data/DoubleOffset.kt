/*
 * Offset with double components, supporting negation, scaling and addition.
 */
package systems.lorritec.karta.data

data class DoubleOffset(
    val x: Double,
    val y: Double,
) {
    operator fun unaryMinus() = DoubleOffset(-x, -y)
    fun scale(k: Double) = DoubleOffset(x * k, y * k)

    fun add(o: DoubleOffset) = DoubleOffset(x + o.x, y + o.y)
    /**
     * Computed as this plus the negated argument.
     */
    operator fun minus(o: DoubleOffset) = add(-o)
}
