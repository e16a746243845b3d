/*
 * Fragment that shows, in a single TextView, the path part of a Uri passed in its arguments under
 * "pUri". Without that argument, the view keeps the text from its layout.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class PathFragment : Fragment() {

    private lateinit var tvPath: TextView

    private var pathUri: Uri? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        arguments?.let {
            if (it.containsKey("pUri")) {
                pathUri = it.getParcelable("pUri")
            }
        }

        val v = inflater.inflate(LayoutIds.W0, container, false)
        tvPath = v.findViewById(ViewIds.j9)

        // Uri.path can be null, and in that case the text view is left empty.
        pathUri?.let {
            tvPath.text = it.path
        }

        return v
    }

    companion object
}
