/*
 * Gives Res one lazy lookup map per resource kind, keyed by bare resource name. The drawable map
 * is filled once, on first read, by the collector beside the drawable declarations. Each other
 * kind gets a fresh empty map that is typed as a read-only Map.
 */
@file:OptIn(InternalResourceApi::class)

package systems.lorritec.karta.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The collector fills this map with keys like "grid", so allDrawableResources["grid"] returns the
 * same instance as Res.drawable.grid, because both come from the same lazy value.
 */
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().also { _collectCommonMainDrawable0Resources(it) }
}

// Only drawables are bundled; the other resource kinds stay empty.
public val Res.allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>()
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>()
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>()
}

public val Res.allFontResources: Map<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>()
}
