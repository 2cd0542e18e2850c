/*
 * Shows the page from EXTRA_URL in a WebView with JavaScript and DOM storage turned on.
 * EXTRA_TITLE is the title until a page finishes loading and its own title replaces it. The client
 * shows the progress bar from each page start to its finish. Both link callbacks go through one
 * host check, which keeps matching links inside the WebView and hands all others to an external
 * app. Back steps through the WebView history before leaving, while Up closes at once.
 */
package com.soltetix.messenger

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R

class WebActivity : WallpaperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_web)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val viewWeb = findViewById<WebView>(ViewIds.webView)

        val webSettings = viewWeb.settings
        webSettings.setJavaScriptEnabled(true)

        webSettings.setDomStorageEnabled(true)

        findViewById<WebView>(ViewIds.webView).setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                this@WebActivity.title = findViewById<WebView>(ViewIds.webView).title
                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
            }

            // The String overload and the WebResourceRequest overload both reduce to the Uri check
            // below, so old and new WebView callbacks follow the same link rule.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                return shouldOverrideUrlLoading(uri)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return shouldOverrideUrlLoading(request.url)
            }

            // Links outside kiwi.com are opened in an external app
            fun shouldOverrideUrlLoading(uri: Uri): Boolean {
                // Matches the exact domain or any subdomain, and the leading dot stops a host that
                // only ends in the same letters from matching. A link with no host, such as a
                // mailto: link, makes both tests false and goes to an external app.
                if (uri.host == "kiwi.com" || uri.host?.endsWith(".kiwi.com") == true) {
                    return false
                }
                else {
                    this@WebActivity.startActivity(Intent(Intent.ACTION_VIEW).setData(uri))
                    return true
                }
            }
        })

        title = intent.getStringExtra(EXTRA_TITLE)
        findViewById<WebView>(ViewIds.webView).loadUrl(intent.getStringExtra(EXTRA_URL))
    }

    override fun onBackPressed() {
        if (findViewById<WebView>(ViewIds.webView).canGoBack()) {
            findViewById<WebView>(ViewIds.webView).goBack()
        }
        else {
            super.onBackPressed()
        }
    }

    // Navigating up closes the screen
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val EXTRA_TITLE = "com.soltetix.messenger.WebActivity.EXTRA_TITLE"
        const val EXTRA_URL = "com.soltetix.messenger.WebActivity.EXTRA_URL"
    }
}
