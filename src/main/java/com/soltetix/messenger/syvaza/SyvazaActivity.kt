/*
 * Hosts a JavaScript-enabled WebView that opens the URL passed in the intent and shows a progress
 * bar while pages load. It keeps the toolbar title in step with the page title after cleaning it.
 * On each history update it also resizes the content area, narrowing the top and bottom insets
 * when the URL is a game page. The isOnline flag gates showPage: when offline, a no-internet group
 * replaces the WebView, and onResume reloads the current URL whenever the app's connectivity
 * differs from the flag.
 */
package com.soltetix.messenger.syvaza

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.WallpaperActivity
import com.soltetix.messenger.App
import com.sms.mes.hands.R
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group

class SyvazaActivity : WallpaperActivity() {
    companion object {
        /**
         * Used with matches, so the whole URL must fit the pattern, not just a part of it.
         */
        private val gameUrlPattern = Regex("^https://www.syvaza.com/game/.*\$")
    }

    /**
     * Starts as true, so onCreate always tries to load; the first onResume corrects the flag if
     * the app is offline.
     */
    private var isOnline = true

    // Views of content_web
    private val toolbar get() = findViewById<Toolbar>(R.id.toolbar)
    private val webView get() = findViewById<WebView>(R.id.webView)
    private val progressBar get() = findViewById<ProgressBar>(R.id.progressBar)
    private val view_anchorTop get() = findViewById<View>(R.id.view_anchorTop)
    private val view_anchorBottom get() = findViewById<View>(R.id.view_anchorBottom)
    private val group_noInternet get() = findViewById<Group>(R.id.group_noInternet)

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        // Back first walks the WebView's own history and only leaves the page when there is
        // nothing left to go back to.
        when (webView.canGoBack()) {
            true -> webView.goBack()
            else -> onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.content_web)

        // Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // WebView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                App.logDebug("SyvazaActivity.doUpdateVisitedHistory", url ?: "???")
                title = trimTitle(webView.title)

                webView.postDelayed({
                    // Refresh the title and layout shortly after the history update
                    title = trimTitle(webView.title)
                    // A null URL counts as not a game.
                    val isGame = url != null && gameUrlPattern.matches(url)

                    // Adjust content area size when entering game
                    view_anchorTop.layoutParams = (view_anchorTop.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        // For a game page, the top anchor gets 33 dp and the bottom anchor 1 dp;
                        // otherwise both get 51 dp. At density 2.0 that is 66 px and 2 px, versus
                        // 102 px each.
                        bottomMargin = ((if (isGame) 33 else 51) * resources.displayMetrics.density).toInt()
                    }
                    view_anchorBottom.layoutParams = (view_anchorBottom.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin = ((if (isGame) 1 else 51) * resources.displayMetrics.density).toInt()
                    }
                }, 200)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                title = trimTitle(webView.title)
                progressBar.visibility = View.GONE
            }
        }

        // Content
        intent.getStringExtra("com.soltetix.messenger.WebActivity.EXTRA_TITLE").let { title = trimTitle(it ?: "") }
        // The URL extra is required, and a missing one throws here.
        intent.getStringExtra("com.soltetix.messenger.WebActivity.EXTRA_URL")!!.let { showPage(it) }
    }

    override fun onResume() {
        super.onResume()

        // Load page if we got online/offline
        when (app.isOnline) {
            // Nothing happens while the flag matches the app's state; otherwise the flag flips and
            // showPage either reloads the current URL or shows the no-internet group. Example: if
            // the app starts offline, onCreate loads the page anyway, then this branch sets the
            // flag to false and hides the WebView.
            isOnline -> {}
            else -> {
                isOnline = !isOnline
                showPage(webView.url)
            }
        }
    }

    private fun trimTitle(title: String): String {
        App.logDebug("SyvazaActivity.trimTitle", "Trimming $title")
        // For example "SYVAZA - Snake | SYVAZA" becomes "Snake"; an empty result or "undefined"
        // falls back to the app's own string.
        return title
                .replace("| SYVAZA", "")
                .replace("SYVAZA - ", "")
                .trim()
                .let { if (it == "undefined" || it == "") getString(R.string.main_syvaza) else it }
    }

    private fun showPage(url: String) {
        // The WebView and the no-internet group are always shown opposite each other, and a page
        // is loaded only when online.
        group_noInternet.visibility = if (isOnline) View.GONE else View.VISIBLE
        webView.visibility = if (isOnline) View.VISIBLE else View.GONE
        if (isOnline) {
            webView.loadUrl(url)
        }
    }
}
