/*
 * Draws a coordinate grid on the map by passing onDraw to a delegate chosen by grid type: lat/lon,
 * UTM, MGRS or a Proj4-based grid. Label size, label color and line width are stored in fields and
 * also applied to the live delegate. createDelegate reapplies them to each new delegate, so they
 * survive a type change. The overlay starts hidden with a delegate already built. Changing the
 * type while hidden drops that delegate, and setVisible(true) rebuilds one for the current type.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import app.overlay.MapOverlay2

class GridOverlay(ctx: Context, private var gridType: GridType) : MapOverlay2() {

    enum class GridType {
        LATLON,
        UTM,
        MGRS,
        PROJ4
    }

    private val appContext = ctx.applicationContext
    private var delegate: GridDelegate? = null
    /**
     * Float.MIN_VALUE marks "not set" and labelColorSet tracks the color; createDelegate only
     * forwards values that are set.
     */
    private var labelSize = Float.MIN_VALUE
    /**
     * Since -1 is itself a usable color value, labelColorSet rather than the value tells whether a
     * color was given.
     */
    private var labelColor = -1
    private var labelColorSet = false
    private var lineWidth = Float.MIN_VALUE

    init {
        super.setVisible(false)

        createDelegate(this.gridType)
    }

    override fun isVisible(): Boolean = super.isVisible()

    override fun onDraw(canvas: Canvas, mapView: MapView, target: MapOverlay2.DrawTarget, matrix: Matrix?) {
        delegate?.onDraw(canvas, mapView, target, matrix)
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)

        if (visible && null == delegate) createDelegate(gridType)
    }

    @Synchronized
    fun setGridType(gridType: GridType) {
        delegate?.let {
            // With a delegate present, setting the same type again does nothing; without one, the
            // call proceeds and may build a delegate.
            if (this.gridType == gridType) return
        }

        this.gridType = gridType

        // While hidden the old delegate is dropped, so a new one is built when the overlay becomes visible.
        if (isVisible()) {
            createDelegate(gridType)
        } else {
            delegate = null
        }
    }

    /**
     * Each setter updates the live delegate, if any, and stores the value so createDelegate can
     * reapply it later.
     */
    fun setLabelSize(labelSize: Float) {
        this.delegate?.setScale(labelSize)
        this.labelSize = labelSize
    }

    fun setLabelColor(labelColor: Int) {
        delegate?.setColor(labelColor)
        this.labelColor = labelColor
        this.labelColorSet = true
    }

    fun setLineWidth(lineWidth: Float) {
        delegate?.setStrokeWidth(lineWidth)
        this.lineWidth = lineWidth
    }

    private fun createDelegate(gridType: GridType) {
        val delegate = when (gridType) {
            GridType.LATLON -> LatLongGrid(appContext)
            GridType.UTM -> UtmGrid(appContext)
            GridType.MGRS -> MgrsGrid(appContext)
            GridType.PROJ4 -> Proj4Grid(appContext, MapAppSpecificsProvider.getSpecifics(appContext).getCrsSupport(appContext), -1)
        }

        if (labelSize != Float.MIN_VALUE) delegate.setScale(labelSize)
        if (lineWidth != Float.MIN_VALUE) delegate.setStrokeWidth(lineWidth)
        if (labelColorSet) delegate.setColor(labelColor)

        this.delegate = delegate
    }

    /**
     * Without a delegate, for example after a type change while hidden, a generic string resource
     * is returned.
     */
    override fun getDescription(ctx: Context): String = delegate?.getDescription(ctx) ?: ctx.getString(StringRes.noDescription)
}
