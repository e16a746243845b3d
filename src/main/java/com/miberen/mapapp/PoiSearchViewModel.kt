/*
 * Fetches search results near a coordinate once per view model and publishes them through
 * searchResults. search launches a coroutine on the main thread and does the HTTP fetch and JSON
 * parsing on the IO dispatcher. It then sets the LiveData and the flags back on the main thread.
 */
package com.miberen.mapapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.geo.AppFiles
import app.geo.GeoMath
import geo.search.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class PoiSearchViewModel : ViewModel() {

    val searchResults = MutableLiveData<List<SearchResult>>()
    private var loaded = false
    private var fetching = false
    private val httpClient = AppFiles()

    fun search(lat: Double, lon: Double) {
        // Calls made while a fetch is running, or after one has finished, are ignored. Results
        // therefore load at most once, even when nothing was found.
        if (loaded || fetching) return
        fetching = true

        CoroutineScope(Dispatchers.Main).launch {

            // do the remote query ...
            val result = withContext(Dispatchers.IO) {
                val results = mutableListOf<SearchResult>()
                val latStr = GeoMath.calc.formatCoord(lat)
                val lonStr = GeoMath.calc.formatCoord(lon)
                val url = "https://search.example/mfi/searchMFM?lat=$latStr&lon=$lonStr"

                val response = httpClient.fetch(url).result
                if (response != null) try {
                    val data = JSONObject(response)
                    val arr = data.getJSONArray("results")
                    var obj: JSONObject
                    val count = arr.length()
                    var i = 0
                    var result: SearchResult?

                    while (i < count) {
                        obj = arr.getJSONObject(i)
                        result = SearchResult.fromJson(obj)
                        // Entries that SearchResult.fromJson turns into null are skipped. For
                        // example, a three-entry array with one rejected entry yields two results.
                        if (result != null) {
                            results.add(result)
                        }
                        i++
                    }
                } catch (e: JSONException) {
                    // Malformed content keeps the entries read so far.
                }

                results
            }

            // An empty list is never posted, so observers keep whatever value they had before.
            if (result.isNotEmpty()) {
                searchResults.value = result
            }

            loaded = true
            fetching = false
        }
    }
}
