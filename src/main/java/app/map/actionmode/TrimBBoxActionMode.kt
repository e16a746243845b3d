/*
 * Runs a contextual action mode in which the user adjusts a selection box on the map and then
 * passes it on to CacheMapSpecifyZoomActivity. onCreateActionMode takes overlay 15 from the
 * overlay manager, seeds it with the optional preset box, adds the menu, hides the toolbar and
 * switches off feature 8 while the map has a heading; onDestroyActionMode removes the overlay and
 * undoes those steps. Confirm reads geographic bounds from the manager's bbox overlay and sends
 * them, the layer ids, zoom and scale in an Intent. trimBBoxOverlay is lateinit, so Confirm and
 * Reset rely on onCreateActionMode having run first.
 */
package app.map.actionmode

import android.content.Intent
import android.graphics.RectF
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import app.res.CommonStringRes
import com.miberen.mapapp.CacheMapSpecifyZoomActivity
import com.miberen.mapapp.DimenResIds
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.StringRes
import app.overlay.SelectionBoxOverlay as TrimBBoxOverlay

/**
 * When bbox is non-null it becomes the overlay's preset bounds on creation; null keeps the
 * overlay's own bounds.
 */
class TrimBBoxActionMode(tileMapActivity: MapActivity, private val bbox: RectF?) :
    ActionMode.Callback {

    private val activity = tileMapActivity
    private val overlayManager = tileMapActivity.overlayManager
    /**
     * Assigned only in onCreateActionMode; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trimBBoxOverlay: TrimBBoxOverlay
    private val mapView = tileMapActivity.getMapView()
    /**
     * Set on creation, so that onDestroyActionMode re-enables feature 8 only if this mode switched
     * it off.
     */
    private var wasHeadingEnabled = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return when (item.itemId) {
            ACTION_ID_CANCEL -> {
                activity.mapController?.clearTrimBboxMode()
                return true
            }

            ACTION_ID_CONFIRM -> {
                // With no overlay manager the click is reported as not handled.
                overlayManager?.let { overlayManager ->
                    val overlay =
                        overlayManager.getBboxOverlay()
                    // The geographic box comes from the manager's bbox overlay, while
                    // trimBBoxState below comes from trimBBoxOverlay.getBounds(), the value Reset
                    // writes.
                    val trimBBox = overlay?.getGeoBounds()
                    val tiledMapLayer = mapView.getTiledMapLayer()

                    // If either value is null nothing is started, yet the click still returns true
                    // and the mode stays open.
                    if (null != trimBBox && null != tiledMapLayer) {
                        val intent = Intent(activity, CacheMapSpecifyZoomActivity::class.java)
                        val overlayLayer = mapView.getTiledOverlay()

                        intent.putExtra("tcId", tiledMapLayer.layerId)
                        overlayLayer?.let {
                            intent.putExtra("overlayId", overlayLayer.layerId)
                        }
                        intent.putExtra("zoomStart", mapView.getZoomLevel())
                        intent.putExtra("bboxString", trimBBox.serialize())

                        intent.putExtra("baseScale", mapView.getBaseScale())
                        intent.putExtra("trimBBoxState", trimBBoxOverlay.getBounds())

                        activity.mapController?.clearTrimBboxMode()

                        activity.startActivity(intent)
                    }
                } ?: return false
                return true
            }

            ACTION_ID_RESET -> {
                val resources = activity.resources
                val margin = resources.getDimension(DimenResIds.trimBBoxMargin)
                // The first setBounds argument gets the offset plus the margin and the other three
                // get the margin alone; with an offset of 56 and a margin of 16 that is 72, 16,
                // 16, 16.
                val top = resources.getDimension(DimenResIds.trimBBoxTopOffset) + margin

                trimBBoxOverlay.setBounds(top, margin, margin, margin)
                mapView.release()
                return true
            }

            else -> false
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

        // Without an overlay manager the mode is refused and trimBBoxOverlay is never set.
        val overlayManager = overlayManager ?: return false
        // layer id 15: trim bounding box overlay
        val overlay = overlayManager.getOverlay(15)

        // Overlay 15 must be a TrimBBoxOverlay; any other result, null included, makes this cast
        // throw.
        trimBBoxOverlay = overlay as TrimBBoxOverlay
        bbox?.let { trimBBoxOverlay.setPresetBounds(it) }

        menu.add(Menu.NONE, ACTION_ID_CONFIRM, Menu.NONE, CommonStringRes.next)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, ACTION_ID_RESET, Menu.NONE, StringRes.resetSelection)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        // feature 8: map rotation
        wasHeadingEnabled = mapView.isFeatureEnabled(8)
            && mapView.getHeading() != 0f

        if (wasHeadingEnabled) {
            mapView.setFeatureEnabled(8, false)
            activity.showNorthUpButton()
        }

        activity.hideToolbar()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        overlayManager?.removeOverlay(15)
        activity.invalidateOptionsMenu()

        mapView.release()
        activity.mapController?.trimBboxActionMode = null

        if (wasHeadingEnabled) {
            mapView.setFeatureEnabled(8, true)
            activity.updateNorthUpButton()
        }

        activity.showToolbar()
    }

    /**
     * Returning false reports that the menu built in onCreateActionMode was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    companion object {
        /**
         * The ids are 101, 102 and 103.
         */
        const val ACTION_ID_CANCEL = 101
        const val ACTION_ID_CONFIRM = ACTION_ID_CANCEL + 1
        const val ACTION_ID_RESET = ACTION_ID_CANCEL + 2
    }
}
