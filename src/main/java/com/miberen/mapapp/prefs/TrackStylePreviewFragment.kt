/*
 * Fragment whose view is just the inflated track style preview layout.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.miberen.mapapp.LayoutIds

class TrackStylePreviewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing the container with attachToRoot false gives the layout its parent's params while
        // the fragment system adds the view itself.
        return inflater.inflate(LayoutIds.fragmentTrackStylePreview, container, false)
    }

}
