/*
 * Draws one map tile as a positioned composable. It wraps the horizontal index into the source's
 * range and flips the vertical index for TMS sources. It places the tile relative to the view
 * center and loads its image with Coil, from either a URL template or a local file path. The image
 * request is remembered, and an optional overlay draws the tile's indices and an outline at the
 * same offset.
 */
package systems.lorritec.karta.base

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import org.jetbrains.compose.resources.painterResource
import systems.lorritec.karta.conversion.toDp
import systems.lorritec.karta.conversion.toPx
import systems.lorritec.karta.data.DoubleOffset
import systems.lorritec.karta.data.PxSize
import systems.lorritec.karta.data.plus
import systems.lorritec.karta.kartaTileSize
import systems.lorritec.karta.network.LocalTileDirectory
import systems.lorritec.karta.network.TileServer
import systems.lorritec.karta.network.TileSource
import systems.lorritec.karta.resources.Res
import systems.lorritec.karta.resources.grid

@Composable
fun Tile(
    zoom: Int,
    xIndex: Int,
    yIndex: Int,
    center: DoubleOffset,
    viewSize: PxSize,
    tileSource: TileSource,
    xModulo: Int,
    alpha: Float = 1.0f,
    displayBoundaries: Boolean = false
) {

    // Fix out of bound xIndex exceeding xMax, or smaller 0
    var sourceXIndex = xIndex
    // These loops step by whole periods, so with a positive xModulo the index ends in [0,
    // xModulo); for example, with xModulo 4, an xIndex of 5 becomes 1 and an xIndex of -1 becomes
    // 3.
    while (sourceXIndex >= xModulo) sourceXIndex -= xModulo
    while (sourceXIndex < 0) sourceXIndex += xModulo

    // Flip y-axis if TMS
    val tms = when(tileSource) {
        is TileServer -> tileSource.tms
        is LocalTileDirectory -> tileSource.tms
    }
    // TMS counts rows from the bottom, and xModulo is used as the row count here; with xModulo 4,
    // a yIndex of 0 maps to row 3.
    val sourceYIndex = if(tms) xModulo - 1 - yIndex else yIndex

    // Convert map view center to px
    val pixelDensity = LocalDensity.current.density
    // The center is in tile units, so the fractional part of center.x or center.y shifts every
    // tile by part of a tile's width.
    val totalTileSize = kartaTileSize.toDp(pixelDensity)
    // Offset is half the view plus the tile's distance from the center times the tile size; for
    // example, center.x 2.5 with xIndex 2 gives halfWidth minus half a tile.
    val offsetX = viewSize.halfWidth + ((xIndex - center.x) * totalTileSize.value).dp.toPx(pixelDensity)
    val offsetY = viewSize.halfHeight + ((yIndex - center.y) * totalTileSize.value).dp.toPx(pixelDensity)
    // toInt truncates toward zero, so adjacent tiles can differ by a pixel of rounding.
    val toMove = IntOffset(offsetX.value.toInt(), offsetY.value.toInt())

    val context = LocalPlatformContext.current

    // Return exactly the correct image request for all different types of sources
    val imageRequest = remember(tileSource, zoom, xIndex, yIndex) {
        when(tileSource) {
            is TileServer -> {
                val url = tileSource.tileUrl
                    .replace("{zoom}", zoom.toString())
                    .replace("{x}", sourceXIndex.toString())
                    .replace("{y}", sourceYIndex.toString())

                val headersBuilder = NetworkHeaders.Builder()
                // set replaces any earlier value for the same header name.
                for(h in tileSource.requestHeaders) {
                    headersBuilder.set(h.key, h.value)
                }

                ImageRequest.Builder(context)
                    .data(url)
                    .httpHeaders(headersBuilder.build())
                    .build()
            }
            is LocalTileDirectory -> {
                // The file layout is path/zoom/x/y.extension, using the wrapped and possibly
                // flipped indices.
                val path = "${tileSource.path}/$zoom/$sourceXIndex/$sourceYIndex.${tileSource.extension}"
                ImageRequest.Builder(context)
                    .data("file://$path")
                    .build()
            }
        }
    }

    Box(
        // Move to the correct location in the view
        modifier = Modifier
            .offset { toMove }
            .requiredSize(totalTileSize)
            .graphicsLayer {
                // The alpha applies to the whole layer, including the placeholder.
                this.alpha = alpha
            }
    ) {
        // The grid placeholder shows until the image loads; FillBounds stretches the image to the
        // square tile size.
        AsyncImage(
            imageRequest,
            contentDescription = null,
            modifier = Modifier.height(totalTileSize).width(totalTileSize),
            placeholder = painterResource(Res.drawable.grid),
            contentScale = ContentScale.FillBounds
        )
    }

    // Render tile boundaries
    if(displayBoundaries) {
        // The debug label and outline share the tile's offset, so they sit on its top-left corner.
        Box(modifier = Modifier.offset { toMove }) {
            Text(text = "$xIndex,$yIndex")
        }
        Canvas(modifier = Modifier.offset { toMove }) {
            drawRect(Color.Black, size = Size(kartaTileSize.value, kartaTileSize.value), style = Stroke(width = 1f))
        }
    }
}
