/*
 * Res is the root object; its empty nested objects exist only as receivers for extension
 * properties such as Res.drawable.blueDot.
 */
@file:OptIn(InternalResourceApi::class)

package systems.lorritec.karta.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  public object string

  public object plurals

  public object array

  public object drawable

  public object font

  /**
   * The path is relative, for example "drawable/grid.png"; reading suspends, so this must be
   * called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/systems.lorritec.karta.resources/$path")

  public fun getUri(path: String): String =
      getResourceUri("composeResources/systems.lorritec.karta.resources/$path")
}
