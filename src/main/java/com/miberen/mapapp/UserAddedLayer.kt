/*
 * Extends the map file format contract with a zoom range the user can set. It answers
 * supportedExtensions() from the property, so an implementer supplies only the property.
 */
package com.miberen.mapapp

/**
 * A layer that the user adds from a map file: a [MapFileFormat] with its file extensions and zoom range.
 */
interface UserAddedLayer : MapFileFormat {

    /** The file extensions this layer opens, with the leading dot. */
    val supportedExtensions: Array<String>

    override fun supportedExtensions(): Array<String> = supportedExtensions

    fun setMinZoom(i: Int)

    fun setMaxZoom(i: Int)

    fun getMinZoom(): Int

    fun getMaxZoom(): Int
}
