/*
 * The pointer buttons the monitors report: only the left one.
 */
package systems.lorritec.karta.input

/**
 * The pointer buttons that the monitors report.
 */
enum class PointerButton {
    LEFT
}
