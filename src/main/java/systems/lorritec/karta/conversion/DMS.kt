/*
 * Holds a signal value with whole degrees, whole minutes and fractional seconds.
 */
package systems.lorritec.karta.conversion

data class DMS(val signal: Int, val degrees: Int, val minutes: Int, val seconds: Double)
