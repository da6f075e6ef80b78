/*
 * Composition locals through which KMap hands its zoom, cursor, visible bounding box, converter
 * and pointer flows to its content; all but LocalCursor throw when read outside a KMap.
 */
package systems.lorritec.karta.base

import androidx.compose.runtime.compositionLocalOf
import systems.lorritec.karta.conversion.Converter
import systems.lorritec.karta.data.BoundingBox
import systems.lorritec.karta.data.Coordinates
import systems.lorritec.karta.data.ZoomLevel
import systems.lorritec.karta.input.PointerFlows

// What KMap provides to its content.

val LocalZoom = compositionLocalOf<ZoomLevel> { error("LocalZoom is provided by KMap") }

/**
 * Defaults to null instead of throwing, so it can be read anywhere.
 */
val LocalCursor = compositionLocalOf<Coordinates?> { null }

val LocalViewingBoundingBox = compositionLocalOf<BoundingBox> { error("LocalViewingBoundingBox is provided by KMap") }

val LocalConverter = compositionLocalOf<Converter> { error("LocalConverter is provided by KMap") }

val LocalPointerEvents = compositionLocalOf<PointerFlows> { error("LocalPointerEvents is provided by KMap") }
