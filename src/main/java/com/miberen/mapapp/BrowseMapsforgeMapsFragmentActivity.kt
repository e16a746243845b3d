/*
 * Requests an index of Mapsforge map files from the map web API when the activity is first
 * created, and opens a download fragment for the URL that comes back. applyJson receives the
 * response as the JsonConsumer callback, and onError shows a toast as the SignInListener callback.
 * getMapsforgeDir gives the folder the download is saved to, under the app's data root, and
 * creates it when it is absent.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import app.geo.Logger
import res.ResStrings
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class BrowseMapsforgeMapsFragmentActivity : BaseMapActivity(), JsonConsumer, SignInListener {

    companion object {
        fun getMapsforgeDir(ctx: Context): File {
            val appDir = AppHelper.getDataRootDir(ctx)

            val mapsforgeDir = File(appDir, "mapsforge")
            // mkdir creates only this last directory level, so this relies on the data root
            // already existing.
            if (!mapsforgeDir.exists()) {
                mapsforgeDir.mkdir()
            }
            return mapsforgeDir
        }
    }

    override fun applyJson(json: JSONObject?) {
        // A response that arrives after the activity has started finishing is dropped, so no
        // fragment transaction runs on a closing activity.
        if (isFinishing) return

        if (json != null && json.has("result")) {
            try {
                val resArr = json.getJSONArray("result")
                // Only the first result is used; an empty array throws JSONException, which is
                // caught below and logged.
                val resObj = resArr.getJSONObject(0)
                if (resObj != null && resObj.has("tsUrl")) {
                    val frg = WebDownloadFragment()
                    val b = Bundle()
                    b.putString("url", resObj.getString("tsUrl"))
                    // The target directory, the ".map" extension and the mapsforge content type
                    // tell the fragment where and how to store the downloaded file.
                    b.putString("dl.dir", getMapsforgeDir(applicationContext).absolutePath)
                    b.putString("dl.fext", ".map")
                    b.putString("contentTypeId", "mapsforge")
                    b.putString("mime_type", "application/map")
                    b.putBoolean("show.go_back", true)
                    frg.arguments = b
                    supportFragmentManager.beginTransaction().add(android.R.id.content, frg).commit()
                }
            } catch (e: JSONException) {
                Logger.logException(e)
            }
        }
    }

    override fun onError(errorCode: SignInListener.SignInError, message: String?) {
        Toast.makeText(this, message ?: getString(ResStrings.error_occurred), Toast.LENGTH_SHORT).show()
    }

    /**
     * Called when the activity is starting. This is where most initialization	should go
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The request is made only on first creation, so a configuration change does not send a
        // second request.
        if (savedInstanceState == null) {
            MapWebApi.requestUrlAsync(this, MapWebApi.buildLayersParam(this, "mf_idx"), this, this)
        }
    }

}
