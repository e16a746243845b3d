/*
 * Looks up a stored waypoint by the id passed to execute, builds a web URL for it and opens an
 * HTTP connection in the background, then shows the HTTP status in a toast. Progress steps 1 and 2
 * switch the dialog text between the lookup and the network phase. An IOException is logged and
 * kept in a field, so the main-thread step can show its message after the status toast.
 */
package app.photogrid

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.miberen.mapapp.MapWebApi

import app.bulkdownload.WaypointStore

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import tasks.ProgressTask

import app.geo.Logger

class ExportUploadTask(ctx: FragmentActivity) : ProgressTask<Long?, Int?, Any?>(ctx, false, false) {
    private val appCtx: Context = ctx.applicationContext
    /**
     * Written in doInBackground and read in showResponse, which shows its localized message as a
     * long toast when it is set.
     */
    private var exception: Exception? = null
    override fun doInBackground(vararg params: Long?): HttpURLConnection? {
        // Without an id the task returns null, so showResponse shows no status toast.
        if (params.isEmpty()) return null

        try {
            // Step 1 makes updateProgress show "Exporting..." and step 2 shows "Uploading...".
            publishProgress(1)

            val waypointData = WaypointStore.getInstance(activity()!!).findWaypoint(params[0]!!)

            publishProgress(2)

            val conn = URL(MapWebApi.buildWaypointUrl(appCtx, waypointData!!)).openConnection() as HttpURLConnection
            // Reading the status here makes the request and waits for the reply on the background
            // thread, not the main thread.
            conn.responseCode
            return conn
        } catch (e: IOException) {
            exception = e
            Logger.logError(e)
        }

        return null
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun onPostExecute(result: Any?) {
        showResponse(result as HttpURLConnection?)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        updateProgress(*values)

    }

    private fun showResponse(conn: HttpURLConnection?) {
        // Runs the base class's post-execute step before any toast is shown.
        super.onPostExecute(conn)

        try {
            conn?.run {
                val statusCode = getResponseCode()
                Toast.makeText(activity(), "Statuscode $statusCode", Toast.LENGTH_SHORT).show()
            }
        } catch (e: IOException) {
            Logger.logError(e)
        }

        exception?.run {
            Toast.makeText(activity(), localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    private fun updateProgress(vararg values: Int?) {
        val v = values[0]!!
        // Only value 1 gives "Exporting..."; any other non-null value gives "Uploading...".
        progressDialog()?.setMessage(if (v == 1) "Exporting..." else "Uploading...")
    }
}
