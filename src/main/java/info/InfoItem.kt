package info

import com.miberen.mapapp.LayerInfo

/** An entry of a layer's information list (attribution, legend or licence). */
interface InfoItem

/** An information entry with a text and, optionally, the web page it links to. */
class LinkInfoItem(val text: String, val url: String? = null) : InfoItem

/** An information entry that is a web page. */
class UrlInfoItem(val url: String) : InfoItem

/** An information entry showing the layer's licence text, with the web page that states it. */
class LayerInfoItem(val layerInfo: LayerInfo, val url: String) : InfoItem
