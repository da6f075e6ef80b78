package systems.lorritec.karta.data

/**
 * Describes where the viewport is looking and how zoomed in it is
 */
data class ViewSpec(
    val centerCoordinates: Coordinates? = null,
    val zoom: Int? = null
)
