/*
 * Declares only the three placements, in the order left, centre, right.
 */
package com.miberen.mapapp.ui

/**
 * Where a label sits horizontally relative to its anchor point.
 */
enum class HorizontalAlign {
    LEFT,
    CENTER,
    RIGHT
}
