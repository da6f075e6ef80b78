/*
 * Holds a zoom value with inclusive bounds; increment and decrement return a new instance one step
 * away, or the same instance at a bound.
 */
package systems.lorritec.karta.data

class ZoomSpecs(val value: Int, val minValue: Int, val maxValue: Int) {
    fun incrementable()  = value < maxValue

    fun decrementable() = value > minValue

    fun increment(): ZoomSpecs =
        if (incrementable()) ZoomSpecs(value + 1, minValue, maxValue)
        else this

    fun decrement(): ZoomSpecs =
        if (decrementable()) ZoomSpecs(value - 1, minValue, maxValue)
        else this
}
