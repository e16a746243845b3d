package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.geo.LocalizedAssets

/**
 * Load a html file from assets.
 */
class AssetHtmlFragment : Fragment() {

    private lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(LayoutIds.fragAssetHtml, container, false)

        webView = rootView.findViewById(ResourceIds.webview)

        arguments?.also {
            if (it.containsKey("asset.html")) {
                // Throws if the key is present but maps to null.
                var assetName: String = it.getString("asset.html")!!
                val considerLocaleRefinement = it.getBoolean("chk_loc", false)
                if (considerLocaleRefinement) {
                    context?.assets?.also { assetMgr ->
                        val pathParts = assetName.split(".")
                        // Only names with exactly one dot are localized: "guide.html" splits into
                        // two parts, while "guide.v2.html" splits into three and loads unchanged.
                        if (pathParts.size == 2) {
                            val fNameLoc = LocalizedAssets.localizedFileName(pathParts[0], "." + pathParts[1])
                            if (LocalizedAssets.assetExists(assetMgr, fNameLoc)) {
                                assetName = fNameLoc
                            }
                        }
                    }
                }
                val url = "file:///android_asset/$assetName"
                webView.loadUrl(url)
            }
        }

        return rootView
    }

    companion object
}
