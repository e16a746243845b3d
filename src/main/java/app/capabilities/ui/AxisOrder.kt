/*
 * With just two constants, a when over this enum covers every case.
 */
package app.capabilities.ui

/** The order of the coordinates in a WMS BBOX: x before y, or y before x. */
enum class AxisOrder {
    XY,
    YX
}
