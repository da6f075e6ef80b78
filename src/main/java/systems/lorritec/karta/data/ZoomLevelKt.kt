/*
 * Integer codes, 0 for decrement and 1 for increment, name the two zoom directions.
 */
package systems.lorritec.karta.data

const val ZOOM_DECREMENT = 0b0
const val ZOOM_INCREMENT = 0b1
