/*
 * Holds the state of a walk playback marker on a track: a point, an optional label, and visibility
 * and follow flags. Nothing here moves or draws it.
 */
package overlay

import android.content.Context
import geo2.GeoPoint
import geo2.TrackInfo

/**
 * The walk playback along a stored track: its moving [Waypoint] (position, label, visibility, follow mode).
 */
class WalkOverlay {

    /** The walker's position on the track [info], with the text shown beside it. */
    class Waypoint(ctx: Context, val info: TrackInfo) {
        val point = GeoPoint()
        var label: String? = null
            private set
        /**
         * A new waypoint starts hidden until setVisible(true) is called, with follow mode on.
         */
        private var visible = false
        private var followMode = true

        fun setLabel(label: String?) {
            this.label = label
        }

        fun setVisible(visible: Boolean) {
            this.visible = visible
        }

        fun isFollowMode() = followMode

        fun isVisibleOnMap() = visible
    }
}
