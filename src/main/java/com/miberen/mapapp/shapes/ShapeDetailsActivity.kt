/*
 * Shows one stored shape on a map preview above a two-page pager of track views. onCreate loads
 * the shape and its feature collection from ShapeStore into FeatureViewModel, then adds the
 * preview. onLayoutReady later fits the map to the collection's bounding box. Tapping a feature
 * selects the matching object, centers the map on it and turns to the detail page. A null location
 * clears the selection and returns to the stats page.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.bulkdownload.ShapeStore
import app.geo.GeoMath
import app.geo.io.FeatureViewModel
import app.geo.io.TrackDetailFragment
import app.geo.io.TrackStatsFragment
import com.miberen.mapapp.BaseActivity3
import com.miberen.mapapp.LayoutIds
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.ViewIds

class ShapeDetailsActivity : BaseActivity3(), TileMapPreviewFragment.LayoutListener {

    private val viewModel: FeatureViewModel by viewModels()

    private lateinit var mapPreviewFrag: TileMapPreviewFragment
    private lateinit var viewPager: ViewPager2
    private lateinit var shapeMan: ShapeStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_shape_details)

        viewPager = findViewById(ViewIds.viewpager)
        // Swiping is disabled, so the page changes only through featureCallback.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = ShapeFragmentAdapter(this)

        shapeMan = ShapeStore.getInstance(this)

        // Without a shapeId extra nothing is loaded, and onLayoutReady then leaves the preview
        // with its defaults and draws no features.
        intent.extras?.let { extras ->
            if (extras.containsKey("shapeId")) {
                val shapeId = extras.getLong("shapeId")
                // The layer is the first shape the store returns for this id, or null if it
                // returns none.
                viewModel.setLayer(shapeMan.getShapesById(longArrayOf(shapeId)).firstOrNull())
                viewModel.getCollection().value = shapeMan.loadFeatureCollection(this, shapeId)
            }
        }

        intent.extras?.let { extras ->

        }

        mapPreviewFrag = TileMapPreviewFragment()
        mapPreviewFrag.layoutListener = this
        supportFragmentManager.beginTransaction()
            .add(ViewIds.map_preview_container, mapPreviewFrag)
            .commit()

        // A tap on a feature whose id is not in the collection leaves both the selection and the
        // page unchanged.
        mapPreviewFrag.featureCallback = { location ->
            if (location != null) {
                val gdc = viewModel.getCollection().value
                val gdObj = gdc?.findById(location.id)
                if (gdObj != null) {
                    viewModel.getSelectedObject().value = gdObj

                    mapPreviewFrag.getMapView(0).centerOn(
                        gdObj.center.latitude,
                        gdObj.center.longitude
                    )
                    // Page 1 is TrackDetailFragment in ShapeFragmentAdapter.
                    viewPager.currentItem = 1
                }
            } else {
                viewModel.getSelectedObject().value = null
                viewPager.currentItem = 0
            }
        }

    }

    override fun onLayoutReady() {
        mapPreviewFrag.createInitConfig(this)?.apply {
            // the preview shows its tile layers and calls featureCallback while overlay 27 (showGdFeatures) is on:
            // setShowTileLayers(true), setShowZoomToFeatureButton(true), setShowLocateUserButon(false),
            // setEnableMapFeatureCallback(true) have no setting there
        }?.let { cfg ->
            viewModel.getCollection().value?.let { gdc ->
                val bb = gdc.getBoundingBox()
                // Unlike the style editor screen, the config is applied only when a collection is
                // loaded; the map is centered on the bounding box midpoint and zoomed to fit the
                // whole box.
                val center = bb.center()
                cfg.lat = center.latitude
                cfg.lon = center.longitude
                val zoom = GeoMath.calc.findZoom(bb, mapPreviewFrag.viewWidth, mapPreviewFrag.viewHeight, 1f,
                    cfg.mapLayer.maxZoomLevel, cfg.mapLayer.tileSize)
                cfg.zoom = zoom
                mapPreviewFrag.applyInitConfig(this, cfg)
                mapPreviewFrag.showGdFeatures(gdc, false)
            }
        }
    }

    private class ShapeFragmentAdapter(act: FragmentActivity) : FragmentStateAdapter(act) {
        override fun getItemCount(): Int {
            return 2
        }

        override fun createFragment(position: Int): Fragment {
            // Any position other than 1, including 0, yields TrackStatsFragment.
            return when (position) {
                1 -> TrackDetailFragment()
                else -> TrackStatsFragment()
            }
        }
    }

    companion object
}
