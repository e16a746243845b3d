/*
 * Shows a bundled HTML asset full-screen in a WebView with zoom controls enabled. The default list
 * of asset names can be replaced by a string array in the "local_asset_path" extra, and only the
 * first name in the list is loaded. The WebView is made visible once the page has finished
 * loading.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MapLegendWebviewActivity : AppCompatActivity() {

    /**
     * Only the first entry is loaded directly into the WebView.
     */
    private var assetFiles: Array<String> = arrayOf("legend.html", "topo50-legend.png", "bg_gray_seamless.png")
    private lateinit var webview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must come before setContentView, because window features cannot be requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.asset_webview)

        intent?.let { i ->
            if (i.hasExtra("local_asset_path")) {
                // If the extra is present but not a string array, the default list is kept.
                this.assetFiles = i.getStringArrayExtra("local_asset_path") ?: this.assetFiles
            }
        }

        webview = findViewById(R.id.webview)
        with(webview) {
            settings.builtInZoomControls = true
            webViewClient = LegendWebViewClient()
            loadUrl("file:///android_asset/${assetFiles.first()}")
        }
    }

    private class LegendWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The WebView is shown only after the page has finished loading.
            view.visibility = View.VISIBLE
        }
    }

    companion object
}
