package com.miberen.mapapp

import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class BaseMapFragment2<T> : Fragment() {

    protected lateinit var mapActivity: TileMapActivity

    /**
     * ID of the map view, passed in the fragment arguments.
     */
    private var mapViewId = 0

    /**
     * Optional payload object.
     */
    protected var payload: T? = null

    private val viewState = ViewSizeSpec()

    /**
     * mapViewId stays 0 when there are no arguments or no "mapview_id" entry.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // handle fragment args
        arguments?.let { args ->
            this.mapViewId = args.getInt("mapview_id", 0)
        }
    }
}
