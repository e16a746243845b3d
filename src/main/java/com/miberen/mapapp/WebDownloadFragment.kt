/*
 * Shows a WebView that loads the "url" argument and intercepts navigation to any link containing
 * the configured text, offering it for download instead of loading it. Control runs from
 * `shouldOverrideUrlLoading` to `showDownloadConfirm`, which stores the link, reads its size off
 * the main thread and shows a confirm dialog targeted at this fragment. The positive answer
 * arrives in `onDialogResult`, which either starts the download or first requests the storage
 * permission, continuing in `onRequestPermissionsResult`. `startDownload` hands a request to
 * `DownloadManager` and shows either a progress dialog or an error alert. The optional back menu
 * item is enabled from the WebView history after each page finishes.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.dialog2.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.UnitFormatter
import com.miberen.mapapp.download.DownloadDialog
import com.miberen.mapapp.download.DownloadManager
import com.miberen.mapapp.download.DownloadRequest
import res.ResStrings
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A fragment showing a webview from which files can be downloaded.
 *
 * * Use the arguments "dl.dir" and "dl.name" for the target of the downloaded file.
 * * Use the argument "url" to set the url to open in fragment.
 * * Use the argument "dl.fext" for the text a link must contain to be offered for download.
 * * Use the argument "contentTypeId" for the id in the downloads dialog.
 * * Use the argument "show.go_back" with true to show the actionbar menu item to go back.
 */
class WebDownloadFragment : Fragment(), AlertDialogFragment.Callback {

    private var url: String? = null // the initial url

    /**
     * Set by `showDownloadConfirm` and read later by `startDownload`, so it holds only the most
     * recently offered link.
     */
    private var downloadUrl: String? = null
    /**
     * Taken from "dl.dir". When it is null, `getDownloadUri` uses the app data root dir.
     */
    private var downloadDir: File? = null
    private var contentTypeId: String = ""
    /**
     * Taken from "dl.name". When it is null, the file name is derived from `downloadUrl`, and an
     * empty string is passed to `DownloadRequest`.
     */
    private var downloadName: String? = null

    /**
     * Matched as a substring anywhere in the url, not as a suffix, so ".zip" also matches
     * "a/b.zip?x=1".
     */
    private var fileExtension: String? = null
    private var mimeType: String? = null

    private var showGoBack = false

    /**
     * Cached from `webView.canGoBack()` after each page load, because `onPrepareOptionsMenu` reads
     * it rather than the WebView.
     */
    private var canGoBack = false

    /**
     * Assigned in `onCreateView`, so the menu handler must not run before the view exists.
     */
    private lateinit var webView: WebView

    /**
     * Without a name argument, the last path segment is used. For example, "a/maps/x.map" gives
     * "x.map" and a url with no slash is used whole. The `!!` throws only if both `downloadName`
     * and `downloadUrl` are null, which `startDownload` rules out by returning early.
     */
    private fun getDownloadUri(ctx: Context): Uri {
        val targetPath = downloadDir ?: AppHelper.getDataRootDir(ctx)
        val targetName = downloadName ?: downloadUrl?.let {
            val idx = it.lastIndexOf("/")
            if (idx != -1) {
                it.substring(idx + 1)
            } else {
                it
            }
        }

        return Uri.fromFile(File(targetPath, targetName!!))
    }

    private fun showDownloadConfirm(srcUrl: String) {
        this.downloadUrl = srcUrl

        // The scope is created ad hoc, so the fragment may be detached when the size arrives.
        // `context?.` then skips the dialog.
        CoroutineScope(Dispatchers.Main).launch {
            // The connection is opened only to read Content-Length, which is -1 when the server
            // omits it. Any exception also maps to -1, and the size is then left out of the
            // message.
            val size = withContext(Dispatchers.IO) {
                try {
                    URL(srcUrl).openConnection().also {
                        it.connect()
                    }.contentLength.toLong()
                } catch (e: Exception) {
                    Logger.logException(e)
                    -1L
                }
            }
            context?.also { ctx ->
                val alert = AlertDialogFragment()
                alert.arguments = Bundle().also {
                    // With a known size the message reads like "<download> 'x.map' (<formatted
                    // size>) ?".
                    val sb = StringBuilder(getString(ResStrings.download))
                    sb.append(" '")
                    sb.append(srcUrl.substring(srcUrl.lastIndexOf("/") + 1))
                    if (size != -1L) {
                        sb.append("' (")
                        sb.append(UnitFormatter.formatByteSize(ctx, size))
                        sb.append(")")
                    }
                    sb.append(" ?")

                    it.putString("msg", sb.toString())
                    it.putString("bt.pos.txt", getString(ResStrings.download))
                }
                // Request code 123 makes the dialog report back through the
                // `AlertDialogFragment.Callback` methods below.
                alert.setTargetFragment(this@WebDownloadFragment, 123)
                DialogHelper.showInParent(this@WebDownloadFragment, alert)
            }
        }
    }

    /**
     * Returns silently without a stored url or an attached context.
     */
    private fun startDownload() {
        val dlUrl = downloadUrl ?: return
        val ctx = context ?: return

        // The status flags are reset before starting, so the request begins as not finished, not
        // notified and not cancelled.
        val request = DownloadRequest(dlUrl, getDownloadUri(ctx), downloadName ?: "", contentTypeId).apply {
            isFinished = false
            notified = false
            isCancelled = false
        }
        val dr = DownloadManager.getOrCompute(ctx).startDownload(ctx, request)

        // On success, the progress dialog gets the request itself plus a flag to finish the
        // activity when the download ends. On failure, an alert shows the message with no negative
        // button.
        if (dr.isSuccess) {
            val dlDialog = DownloadDialog()
            dlDialog.arguments = Bundle().apply {
                putParcelable("arequest", request)
                putBoolean("finish_act_on_dl_finish", true)
            }
            DialogHelper.showInParent(this, dlDialog)
        } else {
            val alert = AlertDialogFragment()
            alert.arguments = Bundle().apply {
                putString("title", getString(StringRes.error))
                putString("msg", dr.message ?: "")
                putBoolean("bt.neg.visible", false)
            }
            DialogHelper.showInParent(this, alert)
        }
    }

    /**
     * Called for the confirm dialog's positive button. On SDK 28 and below without the grant, it
     * requests the permission with code 345 instead of downloading.
     */
    override fun onDialogResult(requestCode: Int, intent: Intent?) {
        if (Build.VERSION.SDK_INT > 28 || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startDownload()
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 345)
        }
    }

    /**
     * Negative, dismiss and neutral outcomes do nothing, and `downloadUrl` stays set.
     */
    override fun onDialogNegative(requestCode: Int, intent: Intent?) {
    }

    override fun onDialogDismissed(requestCode: Int) {
    }

    override fun onDialogNeutral(requestCode: Int) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keys that are absent leave the field defaults in place.
        this.arguments?.apply {
            if (containsKey("url")) {
                url = getString("url")
            }
            if (containsKey("dl.dir")) {
                downloadDir = File(getString("dl.dir")!!)
            }
            if (containsKey("contentTypeId")) {
                contentTypeId = getString("contentTypeId", "")
            }
            if (containsKey("dl.name")) {
                downloadName = getString("dl.name")
            }
            if (containsKey("dl.fext")) {
                fileExtension = getString("dl.fext")
            }
            if (containsKey("show.go_back")) {
                showGoBack = getBoolean("show.go_back")
            }
            if (containsKey("mime_type")) {
                mimeType = getString("mime_type")
            }
        }

        // The options menu is only enabled when the back item is wanted.
        if (showGoBack) {
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (showGoBack) {
            // Item id 1 is the id that `onOptionsItemSelected` and `onPrepareOptionsMenu` look
            // for.
            menu.add(Menu.NONE, 1, 0, StringRes.back).setIcon(DrawableIds.icBack).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        webView = inflater.inflate(LayoutIds.webview, container, false) as WebView

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Invalidating the menu makes `onPrepareOptionsMenu` re-read the freshly cached
                // `canGoBack`.
                if (showGoBack) {
                    canGoBack = webView.canGoBack()
                    activity?.invalidateOptionsMenu()
                }
            }

            // Returning true cancels the WebView navigation and opens the confirm flow. Returning
            // false lets the WebView load the page itself.
            override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                val ext = fileExtension
                if (ext != null && urlString.contains(ext)) {
                    showDownloadConfirm(urlString)
                    return true
                }

                return false
            }
        }

        // Without a "url" argument, the WebView is returned blank.
        val url = this.url ?: return webView
        webView.loadUrl(url)

        return webView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == 1) {
            webView.goBack()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (showGoBack) {
            menu.findItem(1)?.apply {
                isEnabled = canGoBack
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Requires both code 345 and a granted first result. A denial does nothing, so the
        // download is not started.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 345) {
            startDownload()
        }
    }
}
