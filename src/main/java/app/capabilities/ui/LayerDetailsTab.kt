/*
 * Shows the title and abstract of one layer from a capabilities service, and opens a details
 * dialog for it. Creating the view starts a coroutine that fetches the capabilities and finds the
 * layer, or falls back to a cached copy when offline or when the fetch throws. Each fresh result
 * is saved under a key built from the capabilities URL and the layer id. The details button is
 * hidden when the data came from the cache.
 */
package app.capabilities.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.geo.CacheKeys
import app.geo.HtmlTextUtils
import app.geo.Logger
import app.geo.NetworkUtils
import resources.LayoutIds
import resources.ServiceViewIds
import com.miberen.mapapp.ListItem
import com.miberen.mapapp.ResourceCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import res.StringRes

/**
 * Details for selected layerId
 */
class LayerDetailsTab(
    private val capsUrl: String,
    private val layerId: String
) : ListItem.ViewItem() {

    /**
     * Appending "#" and the layer id gives each layer of the same service its own cache entry.
     */
    private val cacheKey = "${CacheKeys.cacheKey(capsUrl)}#$layerId"
    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var btDetails: Button

    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * The views must be assigned before startLoading runs, because the loading coroutine writes to
     * them.
     */
    override fun createView(ctx: Context, infl: LayoutInflater, parent: ViewGroup?): View {
        val v = infl.inflate(LayoutIds.layerDetails, parent, false)
        tvTitle = v.findViewById(ServiceViewIds.tvTitle)
        tvAbstract = v.findViewById(ServiceViewIds.tvAbstract)
        btDetails = v.findViewById(ServiceViewIds.btDetails)
        btDetails.setOnClickListener {
            onDetailsClick(ctx, this, it)
        }

        startLoading(ctx)
        return v
    }


    /**
     * If no layer info is found, the views keep whatever the inflated layout gave them.
     */
    private fun startLoading(context: Context) {
        scope.launch {
            val layerInfo = loadLayerInfo(context)
            withContext(Dispatchers.Main) {
                if (layerInfo != null) {
                    HtmlTextUtils.setTextOrHide(tvTitle, layerInfo.title)
                    HtmlTextUtils.setTextOrHide(tvAbstract, layerInfo.`abstract`)
                    // Cached data hides the button, since opening details needs the network.
                    btDetails.visibility = if (layerInfo.fromCache) {
                        View.GONE
                    } else View.VISIBLE
                }
            }
        }
    }

    /**
     * Offline goes straight to the cache. A null capabilities result or a missing layer returns
     * null without trying the cache. Only an exception falls back to the cache.
     */
    private suspend fun loadLayerInfo(context: Context): WMSLayerInfo? {
        if (!NetworkUtils.isOnline(context)) {
            return readFromCache(context)
        }

        try {
            // The network fetch runs on the IO dispatcher, so the main-thread scope is not
            // blocked.
            val capsResult = withContext(Dispatchers.IO) {
                CapabilitiesFetcher().fetchCapabilities(capsUrl)
            }
            val caps = capsResult?.capabilities ?: return null
            val layer = caps.findLayer(layerId) ?: return null
            val layerInfo = WMSLayerInfo(layer.title, layer.abstractText)
            // Only data fetched over the network is written, overwriting any older entry for this
            // key.
            saveToCache(context, layerInfo)
            return layerInfo
        } catch (e: Exception) {
            Logger.logException(e)
            return readFromCache(context)
        }
    }

    private fun readFromCache(context: Context): WMSLayerInfo? {
        val cachedString = ResourceCache.getInstance(context).getValue(cacheKey) ?: return null
        return WMSLayerInfo.fromJson(cachedString)
    }

    private fun saveToCache(context: Context, layerInfo: WMSLayerInfo) {
        ResourceCache.getInstance(context).putValue(cacheKey, layerInfo.toJsonString())
    }

    /**
     * fromCache defaults to false, so freshly fetched info keeps the details button visible.
     */
    private data class WMSLayerInfo(
        val title: String?,
        val `abstract`: String?,
        val fromCache: Boolean = false
    ) {
        /**
         * Only title and abstract are stored. The cache flag is restored on read rather than
         * saved.
         */
        fun toJsonString() = JSONObject().apply {
            put("title", title)
            put("abstract", `abstract`)
        }.toString()

        companion object {
            // A missing key becomes null through the optString fallback, and every value read back
            // is marked as coming from the cache.
            fun fromJson(cachedString: String): WMSLayerInfo {
                return WMSLayerInfo(
                    title = JSONObject(cachedString).optString("title", null),
                    `abstract` = JSONObject(cachedString).optString("abstract", null),
                    fromCache = true
                )
            }
        }
    }

    private fun onDetailsClick(
        ctx: Context,
        layerTab: LayerDetailsTab,
        button: View
    ) {
        // The dialog is shown only when online and when a fragment manager is reachable. Otherwise
        // nothing happens, or a no-network toast appears.
        if (NetworkUtils.isOnline(ctx)) {
            layerTab.activity?.supportFragmentManager?.let { fm ->
                val dlgFrag = CapsInfoDialogFragment()
                val dlgArgs = Bundle()
                dlgArgs.putString("capsUrl", layerTab.capsUrl)
                dlgArgs.putSerializable("layerId", layerTab.layerId)
                // The dialog gets the same URL and layer id as this tab, with names hidden.
                dlgArgs.putBoolean("hideNames", true)
                dlgFrag.arguments = dlgArgs
                dlgFrag.show(fm, "dialog")
            }
        } else {
            Toast.makeText(ctx, StringRes.noNetwork, Toast.LENGTH_SHORT).show()
        }
    }

}
