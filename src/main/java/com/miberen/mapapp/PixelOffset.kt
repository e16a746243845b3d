package com.miberen.mapapp

/**
 * An offset in pixels.
 */
class PixelOffset(private var offsetX: Int = 0, private var offsetY: Int = 0)
