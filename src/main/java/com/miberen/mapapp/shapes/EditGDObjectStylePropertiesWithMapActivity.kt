/*
 * Hosts a map preview beside a style editor for one object of the shared StyleEditorViewModel
 * collection. onCreate selects the object whose id arrives in the gdId extra and adds both
 * fragments. When the preview reports its layout through onLayoutReady, the map is centered on
 * that object and zoomed so its bounding box fits the preview's size. The whole collection is then
 * drawn on the map.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.activity.viewModels
import app.drawing.objects.GeoObjectHelper
import app.geo.GeoMath
import app.geo.io.StyleEditorFragment
import app.geo.io.StyleEditorViewModel
import com.miberen.mapapp.BaseActivity3
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ViewIds

class EditGDObjectStylePropertiesWithMapActivity : BaseActivity3(), TileMapPreviewFragment.LayoutListener {

    private val viewModel: StyleEditorViewModel by viewModels()

    lateinit var mapPreviewFrag: TileMapPreviewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_edit_gdobject_style_with_map)

        // Bundle.getLong yields 0 when gdId is missing; an object is selected only if the
        // collection exists and findById returns one.
        intent.extras?.let { extras ->
            val overlayId = extras.getLong("gdId")
            viewModel.collection?.let { gdc ->
                gdc.findById(overlayId)?.let { overlay ->
                    viewModel.selectedStyle.value = overlay
                }
            }
        }

        mapPreviewFrag = TileMapPreviewFragment()
        mapPreviewFrag.layoutListener = this

        supportFragmentManager.beginTransaction()
            .add(ViewIds.map_preview_container, mapPreviewFrag)
            .add(ViewIds.style_editor_container, StyleEditorFragment())
            .commit()
    }

    /**
     * The preview calls this after layout, so viewWidth and viewHeight are read once the preview
     * has been measured for the zoom calculation.
     */
    override fun onLayoutReady() {
        mapPreviewFrag.createInitConfig(this)?.apply {
            // the preview shows its tile layers and calls featureCallback while overlay 27 (showGdFeatures) is on:
            // setShowTileLayers(true), setShowZoomToFeatureButton(true), setShowLocateUserButon(false),
            // setEnableMapFeatureCallback(true) have no setting there
        }?.let { cfg ->
            viewModel.selectedStyle.value?.let { overlay ->
                cfg.lat = overlay.center.latitude
                cfg.lon = overlay.center.longitude
                // With no selected object, cfg keeps the preview's default position and zoom, but
                // it is still applied and the collection is still shown.
                val bb = GeoObjectHelper.getBbox(overlay)
                val zoom = GeoMath.calc.findZoom(bb, mapPreviewFrag.viewWidth, mapPreviewFrag.viewHeight, 1f,
                    cfg.mapLayer.maxZoomLevel, cfg.mapLayer.tileSize)
                cfg.zoom = zoom
            }
            mapPreviewFrag.applyInitConfig(this, cfg)

            viewModel.collection?.let {
                mapPreviewFrag.showGdFeatures(it, false)
            }
        }
    }

    companion object
}
