package com.miberen.mapapp

import android.content.Context
import java.io.File

/**
 * Supported map file formats.
 *
 */
interface MapFileFormat {

    /**
     * @return the display name of the map file format.
     */
    fun getDisplayName(): String

    /**
     * @return the supported extensions.
     */
    fun supportedExtensions(): Array<String>

    /**
     * Open the given source.
     *
     * @param ctx the current context.
     * @param src the map source.
     * @return the BaseItem for this map source.
     */
    fun openSource(ctx: Context, src: File, crsSupport: CrsSupport): BaseItem

    /**
     * Holds information about an option to show up the UI.
     *
     * @param enabled if enabled, this option should be used.
     * @param displayText the UI text representing the option.
     */
    class FormatOption(val enabled: Boolean = true, val displayText: String? = null)
}
