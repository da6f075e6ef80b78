/*
 * Tells button events apart as either a press or a release.
 */
package systems.lorritec.karta.input

enum class ButtonAction {
    PRESS, RELEASE
}
