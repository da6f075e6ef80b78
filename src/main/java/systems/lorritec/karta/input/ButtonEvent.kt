/*
 * Reports which pointer button changed, whether pressed or released, and where.
 */
package systems.lorritec.karta.input

data class ButtonEvent(
    val button: PointerButton,
    val action: ButtonAction,
    val position: PointerPosition,
)
