/*
 * Sends item changes to a sync server over HTTP and records each successful change in the local
 * SyncStore. sendItem shows a progress dialog and wraps both listeners so that the dialog is
 * dismissed before either one is called. The request then goes through createItem into
 * sendRequest, whose AsyncTask posts the JSON in the background and hands a SyncResult to
 * onPostExecute on the main thread. The session token from SyncStore is part of the URL, so no
 * request is made until a token is stored.
 */
package sync

import android.content.Context
import android.os.AsyncTask
import androidx.fragment.app.FragmentActivity
import app.geo.Logger
import com.miberen.mapapp.JsonConsumer
import com.miberen.mapapp.SignInListener
import com.miberen.mapapp.ToastErrorHandler
import com.miberen.mapapp.ui.ProgressDialogFragment
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Client for the sync service.
 */
class SyncClient(ctx: Context) {
    /**
     * Obtained through SyncStore's companion. The client reads the session token from it and adds
     * a row to it after each successful create, modify or delete.
     */
    private val store: SyncStore = SyncStore.getOrCompute(ctx)

    /**
     * Maps an action name to the change-type code stored with a sync record, e.g. "itemModify"
     * gives 1; any other name gives -1.
     */
    private fun actionToCode(action: String): Int {
        return when (action) {
            "itemCreate" -> 0
            "itemModify" -> 1
            "itemDelete" -> 2
            else -> -1
        }
    }

    /**
     * Maps the item's "type" field to the item-type code stored with a sync record: "waypoint"
     * gives 0, "track" gives 2 and any other string gives 4. A null object, a missing field or a
     * field that getString cannot read gives -1.
     */
    private fun typeToCode(json: JSONObject?): Int {
        if (json == null || !json.has("type")) return -1
        try {
            return when (json.getString("type")) {
                "waypoint" -> 0
                "track" -> 2
                else -> 4
            }

        } catch (e: JSONException) {
            Logger.logException(e)
        }
        return -1
    }

    /**
     * Sends an item to the sync server.
     *
     * @param jsonData The item data as json.
     * @param resultListener The listener to fetch the result from the server
     * @param errorListener The listener to fetch errors.
     */
    private fun createItem(jsonData: JSONObject, resultListener: JsonConsumer, errorListener: SignInListener) {
        // Every item sent through sendItem is posted as a create.
        sendRequest("itemCreate", jsonData, resultListener, errorListener)
    }

    /**
     * Send an item to the sync server.
     *
     * @param activity The calling activity.
     * @param msgId The message id for the progress dialog.
     * @param jsonData The item data.
     * @param resultListener The listener for the result.
     * @param errorListener The listener for the error.
     */
    fun sendItem(activity: FragmentActivity, msgId: Int, jsonData: JSONObject, resultListener: JsonConsumer, errorListener: SignInListener = ToastErrorHandler(activity.applicationContext)) {
        // The dialog is shown before the request starts; the wrappers below dismiss it on success
        // and on error alike.
        ProgressDialogFragment.show(activity, msgId)
        createItem(jsonData, ActivityResultListener(activity, resultListener), ActivityErrorListener(activity, errorListener))
    }

    /**
     * Helper class to hide the progress dialog from the activity.
     *
     * @param activity The activity the progress dialog is attached to.
     * @param resultListener receiver for the result.
     */
    private class ActivityResultListener(private val activity: FragmentActivity, private val resultListener: JsonConsumer) : JsonConsumer {
        override fun applyJson(result: JSONObject) {
            // The dialog is dismissed first, so the wrapped listener runs with the dialog already
            // gone.
            ProgressDialogFragment.dismiss(activity)
            resultListener.applyJson(result)
        }
    }

    /**
     * Helper class to hide the progress dialog from the activity.
     *
     * @param activity The activity the progress dialog is attached to.
     * @param errorListener receiver for the error messages.
     */
    private class ActivityErrorListener(private val activity: FragmentActivity, private val errorListener: SignInListener) : SignInListener {
        override fun onError(errorCode: SignInListener.SignInError, s: String?) {
            ProgressDialogFragment.dismiss(activity)
            errorListener.onError(errorCode, s)
        }
    }

    /**
     * Reads the global id from the result of the sync server
     */
    abstract class GlobalIdResultListener : JsonConsumer {
        /**
         * Passes -1 to onGlobalId when the reply has no "global_id" or its value cannot be read as
         * a long, so subclasses always receive a value.
         */
        override fun applyJson(result: JSONObject) {
            val globalId = if (result.has("global_id")) {
                try {
                    result.getLong("global_id")
                } catch (e: JSONException) {
                    Logger.logException(e)
                    -1L
                }
            } else {
                -1L
            }
            onGlobalId(globalId)
        }

        abstract fun onGlobalId(globalId: Long)
    }

    private fun sendRequest(action: String, jsonData: JSONObject?, resultListener: JsonConsumer, errorListener: SignInListener) {

        // doInBackground runs off the main thread and never calls the listeners; onPostExecute
        // runs on the main thread and is the only place they are called.
        val task = object : AsyncTask<Void, Void, SyncResult>() {

            private var errorMessage: String? = null

            override fun doInBackground(vararg params: Void?): SyncResult {
                // Without a stored token no connection is opened and the caller gets
                // NOT_SIGNED_IN.
                val sessionToken = store.sessionToken ?: return SyncResult(SignInListener.SignInError.NOT_SIGNED_IN, "Not signed in.")

                // The base comes from the mapapp.sync.url system property or a built-in default.
                // The action and the token form the last two path segments, e.g.
                // base/api/v1/itemCreate/<token>.
                val urlString = System.getProperty("mapapp.sync.url", "https://sync.example") + "/api/v1/$action/$sessionToken"
                // The session token is kept out of the log.
                Logger.logMessage("url : ${urlString.substringBeforeLast('/')}/***")
                // A null body is logged as "null", though nothing is written to the connection in
                // that case.
                val jsonDataString = jsonData?.toString() ?: "null"
                Logger.logMessage("post: $jsonDataString")

                var conn: HttpURLConnection? = null
                try {
                    conn = URL(urlString).openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doInput = true
                    conn.doOutput = true

                    // Write the post data.
                    if (jsonData != null) {
                        val os = BufferedWriter(OutputStreamWriter(conn.outputStream, "UTF-8"))
                        os.write("" + jsonData.toString())
                        os.flush()
                        os.close()
                    }

                    // Check if we got a success code.
                    val responseCode = conn.responseCode
                    // Only 200 and 201 count as success; any other code ends the request with
                    // OTHER and a generic message.
                    if (!(responseCode == 200 || responseCode == 201)) {
                        errorMessage = "Unknown HTTP response code: $responseCode"
                        return SyncResult(SignInListener.SignInError.OTHER, "An unknown error occurred")
                    }

                    // Reading the data from the server.
                    val input = BufferedReader(InputStreamReader(conn.inputStream))
                    val response = input.use {
                        it.readText()
                    }

                    // A body that is not a JSON object throws JSONException here, which the
                    // generic catch turns into OTHER.
                    val jsonResult = JSONObject(response)

                    // Do the sync store stuff to store the sync objects.
                    val isSyncAction = action == "itemCreate" || action == "itemDelete" || action == "itemModify"
                    // A record is stored only for the three item actions, with request data and an
                    // error-free reply. getLong throws if "inst_local_id" or "global_id" is
                    // missing, which also lands in the generic catch, so no record is stored and
                    // the caller gets OTHER.
                    if (isSyncAction && jsonData != null && !hasErrors(jsonResult)) {
                        val itemTypeCode = typeToCode(jsonData)
                        val localId = jsonData.getLong("inst_local_id")
                        val globalId = jsonResult.getLong("global_id")
                        val changeTypeCode = actionToCode(action)
                        val timestamp = System.currentTimeMillis()
                        store.insertSyncRecord(itemTypeCode, globalId, localId, changeTypeCode, timestamp, 0)
                    }

                    // An "errors" array with at least one entry turns the reply into
                    // COMMUNICATION_ERROR, carrying the joined messages and the raw reply.
                    return if (hasErrors(jsonResult)) SyncResult(SignInListener.SignInError.COMMUNICATION_ERROR, extractErrorMessage(jsonResult), jsonResult) else SyncResult(jsonResult)
                } catch (ioe: IOException) {
                    errorMessage = "A network error occurred"
                } catch (e: Exception) {
                    Logger.logException(e)
                } finally {
                    // Runs on every exit, including the early returns inside the try.
                    conn?.disconnect()
                }
                return SyncResult(SignInListener.SignInError.OTHER, "An unknown error occurred")
            }

            override fun onPostExecute(result: SyncResult?) {
                val errorCode: SignInListener.SignInError
                val message: String? = if (result != null) {
                    // NONE comes only from the success constructor, which always sets data, so the
                    // !! holds.
                    if (result.errorCode === SignInListener.SignInError.NONE) {
                        resultListener.applyJson(result.data!!)
                        return
                    }
                    errorCode = result.errorCode
                    result.message
                } else {
                    if (errorMessage == null) return
                    errorCode = SignInListener.SignInError.OTHER
                    errorMessage
                }
                errorListener.onError(errorCode, message)
            }
        }
        task.execute()
    }

    /**
     * Holds either a success (NONE, data set, no message) or an error code with a message and,
     * optionally, the raw reply.
     */
    private class SyncResult {
        val errorCode: SignInListener.SignInError
        val message: String?
        val data: JSONObject?

        constructor(errCode: SignInListener.SignInError, msg: String?, d: JSONObject? = null) {
            this.errorCode = errCode
            this.message = msg
            this.data = d
        }

        constructor(jsonResult: JSONObject) {
            this.errorCode = SignInListener.SignInError.NONE
            this.data = jsonResult
            this.message = null
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun hasErrors(jsonResult: JSONObject): Boolean {
            // A missing key and an empty array both mean no errors, e.g. {"errors":[]} gives
            // false.
            if (!jsonResult.has("errors")) return false
            val errorArray = jsonResult.getJSONArray("errors")
            return errorArray.length() > 0
        }

        @Throws(JSONException::class)
        fun extractErrorMessage(jsonResult: JSONObject): String? {
            // Joins the entries with newlines, e.g. ["a","b"] gives "a\nb", and an empty array
            // gives null. sendRequest calls it only after hasErrors has confirmed the array.
            val errorArray: JSONArray? = jsonResult.getJSONArray("errors")
            errorArray ?: return null
            val count = errorArray.length()
            if (count > 0) {
                val sb = StringBuilder()
                for (i in 0 until count) {
                    sb.append(errorArray.getString(i))
                    if (i < count - 1) sb.append("\n")
                }
                return sb.toString()
            }
            return null
        }
    }
}
