package systems.lorritec.karta.input

import kotlinx.coroutines.flow.SharedFlow

/**
 * The pointer events that a PointerMonitor hands on to the map and its items. moveFlow carries
 * null once the pointer leaves the view.
 */
class PointerFlows(
    val clickFlow: SharedFlow<ButtonEvent>,
    val shortPressFlow: SharedFlow<PointerPosition>,
    val longPressFlow: SharedFlow<PointerPosition>,
    val moveFlow: SharedFlow<PointerPosition?>,
    val dragFlow: SharedFlow<DeltaPosition>,
)
