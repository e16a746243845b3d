/*
 * Declares only the three placements, in the order top, centre, bottom.
 */
package com.miberen.mapapp.ui

/**
 * Where a label sits vertically relative to its anchor point.
 */
enum class VerticalAlign {
    TOP,
    CENTER,
    BOTTOM
}
