/*
 * Shows a web page in a WebView, loading the intent's url extra or, if it is missing, the panel
 * URL. The session comes from the cookies LoginActivity wrote to the shared CookieManager. Pulling
 * down to refresh reloads the page, and onPageFinished stops the refresh spinner. The chrome
 * client widens a progress bar as the page loads, and Back moves through the WebView's history
 * before leaving the screen.
 */
package com.pelnoto.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class PanelActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progressBar: View

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_panel)

        webView     = findViewById(R.id.webview)
        swipe       = findViewById(R.id.swipe)
        progressBar = findViewById(R.id.web_progress)

        val targetUrl = intent.getStringExtra("url") ?: LoginActivity.PANEL_URL

        // WebView settings
        webView.settings.apply {
            javaScriptEnabled       = true
            domStorageEnabled       = true
            // A wide viewport with overview mode fits the page's width to the screen, and zoom is
            // turned off.
            loadWithOverviewMode    = true
            useWideViewPort         = true
            builtInZoomControls     = false
            setSupportZoom(false)
            javaScriptCanOpenWindowsAutomatically = true
        }

        // Accept cookies, including third-party ones
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the request itself, and a URL with no host is
            // treated the same way.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Every link is loaded inside the WebView
                val host = request.url.host ?: return false
                return if (host.contains("portal.example")) {
                    false
                } else {
                    false
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // This also ends the spinner started by a swipe, since reload finishes here.
                swipe.isRefreshing = false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (newProgress < 100) {
                    progressBar.visibility = View.VISIBLE
                    // Width scales with progress
                    val params = progressBar.layoutParams
                    // For example, at 40% on a WebView 1080 px wide the bar becomes 432 px; at 100
                    // it is hidden instead.
                    params.width = (view.width * (newProgress / 100f)).toInt()
                    progressBar.layoutParams = params
                } else {
                    progressBar.visibility = View.GONE
                }
            }
        }

        swipe.setOnRefreshListener { webView.reload() }

        webView.loadUrl(targetUrl)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Only when there is no history left does the default handling close this screen.
        if (webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }
}
