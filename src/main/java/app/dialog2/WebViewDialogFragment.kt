/*
 * Puts a WebView into the AlertDialog built by AlertDialogFragment and loads either an HTML string
 * or a URL from the arguments. When "red_link_click" is true, link taps are passed to the hosting
 * activity if it implements WebViewClickListener.
 */
package app.dialog2

import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewDialogFragment : AlertDialogFragment() {

    interface WebViewClickListener {
        fun onLinkClicked(url: String)
    }

    override fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        val webView = WebView(requireActivity())
        builder.setView(webView)

        args?.let { bundle ->
            if (bundle.containsKey("red_link_click") && bundle.getBoolean("red_link_click")) {
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        // Returning true stops the WebView from loading the link itself; if the
                        // activity lacks the listener, false lets the WebView load it.
                        return (activity as? WebViewClickListener)?.let {
                            it.onLinkClicked(url)
                            true
                        } ?: false
                    }
                }
            }

            // "msg_html" takes precedence over "msg_href"; with neither key, nothing is loaded.
            if (bundle.containsKey("msg_html")) {
                bundle.getString("msg_html")?.let {
                    webView.loadData(it, "text/html", "utf-8")

                }
            } else if (bundle.containsKey("msg_href")) {
                bundle.getString("msg_href")?.let {
                    webView.loadUrl(it)
                }
            }
        }
    }

    companion object {


    }

}
