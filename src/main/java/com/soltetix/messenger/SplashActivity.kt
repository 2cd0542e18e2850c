/*
 * Holds the user on a splash screen while up to two waits finish, then opens the default-SMS
 * prompt or the main activity. One wait is an interstitial ad, loaded on every third start or when
 * forced, and never for premium users. The other is a rebuild of the conversation contact cache.
 * Each pending wait is marked by a non-null adInterstitial or cacheReceiver. Every completion path
 * (ad loaded or closed, timeout, cache broadcast, empty loader, prompt result, resume) calls
 * continueToNext, which shows a ready ad once the cache is done and navigates only when both
 * fields are null.
 */
package com.soltetix.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Telephony
import android.view.View
import android.widget.ImageView
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ads.ui.ConversationContactCache
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.soltetix.messenger.db.SyncService
import java.util.Date

class SplashActivity : WallpaperActivity() {

    /**
     * Non-null while an ad is loading, loaded or showing; it is set to null on close or timeout so
     * continueToNext can navigate.
     */
    private var adInterstitial: InterstitialAd? = null

    /**
     * Posted 5000 ms after an ad starts loading; dropping the ad here lets navigation go ahead
     * without it when loading is slow.
     */
    private val adTimeout: Runnable = object : Runnable {
        override fun run() {
            App.logDebug("SplashActivity.adTimeout", "Ad timeout ran out")
            adInterstitial = null
            continueToNext()
        }
    }
    /**
     * Non-null while a cache reload is pending; cleared when the finished broadcast arrives or the
     * loader returns no cursor.
     */
    private var cacheReceiver: BroadcastReceiver? = null
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Computed once in onCreate and cleared only when the prompt returns RESULT_OK.
     */
    private var showDefaultSmsPrompt = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation only the layout is restored; the start counter, ad and cache work do not
        // run again.
        if (savedInstanceState != null) {
            setContentView(R.layout.activity_splash)

            return
        }

        val prefs = app.prefs
        // Determines whether we need to show the DefaultSmsAppActivity
        // If the default SMS app is not us, and the DefaultSmsAppActivity wasn't shown today, show it
        showDefaultSmsPrompt = !app.isDefaultSmsApp && prefs.getPrefs().getString("shownDefaultSmsAppActivity", "") != App.DATE_FORMAT.format(Date()) || !app.hasAllPermissions


        // Get number of times app has started
        val appStartCount = app.prefs.getPrefs().getInt("appStartCount", 0)
        // The value from before the increment decides the ad below: counts 0, 3, 6 and so on
        // qualify, so the first launch and every third one after it.
        app.prefs.getPrefs().edit().putInt("appStartCount", appStartCount + 1).apply()

        // Should we show an interstitial ad
        if ((appStartCount % 3 == 0
            || intent.getBooleanExtra(
                    "com.soltetix.messenger.EXTRA_FORCE_SHOW_AD",
                    false
                )) && !prefs.isPremium()
        ) {
            // The listener is attached before loadAd so both callbacks reach this activity.
            adInterstitial = InterstitialAd(this@SplashActivity).apply {
                adUnitId = "ca-app-pub-0000000000000000/0000000000"

                adListener = object : AdListener() {
                    override fun onAdClosed() {
                        adInterstitial = null
                        continueToNext()
                    }

                    override fun onAdLoaded() {
                        // A null field means the timeout already fired and navigation went ahead,
                        // so a late load is ignored.
                        if (adInterstitial != null) {
                            // Cancel timeout once the ad has loaded
                            (findViewCached(ViewIds.imageView) as ImageView).removeCallbacks(adTimeout)

                            // Shows the ad now if the cache is done; otherwise the cache broadcast
                            // triggers this call again later.
                            continueToNext()
                        }
                    }
                }
            }

            adInterstitial?.loadAd(AdRequest.Builder().build())
        }

        // Without permissions no reload starts, so cacheReceiver stays null and nothing waits on
        // the cache.
        if (app.hasAllPermissions) {
            reloadCache()
        }

        // Nothing to wait for, so the splash layout is skipped and navigation happens at once.
        if (adInterstitial == null && cacheReceiver == null) {
            continueToNext()
        } else {
            // The layout must be set before findViewCached can find the image view that carries
            // the timeout.
            setContentView(R.layout.activity_splash)

            // If adInterstitial isn't null, then it's loading an ad. So let's set a timeout
            adInterstitial?.let {
                (findViewCached(ViewIds.imageView) as ImageView).postDelayed(adTimeout, 5000)
            }
        }

        trackFirstOpen("Splash")
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Request code 1 is the DefaultSmsAppActivity launch made in continueToNext.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                showDefaultSmsPrompt = false
                // Permissions may now be granted, so a reload can start here; it sets
                // cacheReceiver and delays navigation until the cache finishes.
                reloadCache()
                continueToNext()
            } else {
                // Any result other than RESULT_OK closes the splash without opening the main
                // activity.
                finish()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters a receiver that is still pending; exceptions thrown by the unregister call
        // are swallowed.
        cacheReceiver?.let {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            } catch (e: Exception) {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Retries navigation that was skipped because a callback fired while the activity was not
        // resumed, such as an ad closed in the background.
        continueToNext()
    }

    private fun continueToNext() {
        // Callbacks can arrive while paused or finishing; they do nothing, and onResume runs this
        // again.
        if (isFinishing || !resumed) {
            return
        }

        // The ad waits for the cache to finish; showing it keeps adInterstitial set, so onAdClosed
        // does the navigation.
        if (adInterstitial?.isLoaded == true && cacheReceiver == null) {
            App.logDebug("SplashActivity.continueToNext", "Showing ad")
            adInterstitial?.show()
        } else if (adInterstitial == null && cacheReceiver == null) {
            if (showDefaultSmsPrompt) {
                // The stored session is cleared before the user is sent to the prompt.
                if (app.prefs.session != null) {
                    app.prefs.session = null
                }

                // Only show the activity once per day
                val editor = app.prefs.getPrefs().edit()
                // Today's date is stored, so the date comparison in onCreate suppresses the prompt
                // for the rest of the day.
                editor.putString(
                    "shownDefaultSmsAppActivity", App.DATE_FORMAT.format(
                        Date()
                    )
                )
                editor.apply()

                val intent = Intent(
                    this@SplashActivity,
                    DefaultSmsAppActivity::class.java
                )
                // The result arrives in onActivityResult; the return keeps the main activity from
                // opening now.
                startActivityForResult(intent, 1)
                return
            }

            // Finishing first with zeroed transitions replaces the splash without any animation.
            finish()
            overridePendingTransition(0, 0)

            // Forwards the launch intent's data and extras so the main activity receives what
            // started the splash.
            startActivity(
                Intent(this, app.mainActivityClass).setData(intent.data).putExtras(intent)
            )
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Only non-null views are served from the map, so an id with no view is looked up again on
     * every call.
     */
    private fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        val cachedView: View? = viewCache!![id]

        if (cachedView != null) {
            return cachedView
        }

        val view: View? = findViewById(id)

        viewCache!![id] = view

        return view
    }

    /**
     * Acts only when the cache has expired; otherwise cacheReceiver stays null and nothing waits.
     */
    private fun reloadCache() {
        if (app.conversationContactCache.isCacheExpired) {
            App.logDebug("SplashActivity.reloadCache", "Reloading conversation contact cache")

            // The receiver unregisters itself on the first broadcast, so it handles at most one.
            cacheReceiver = object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context,
                    intent: Intent
                ) {
                    LocalBroadcastManager.getInstance(context)
                        .unregisterReceiver(this)

                    cacheReceiver = null

                    continueToNext()
                }
            }
            // Registered before any loading starts so an early finished broadcast is not missed.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                cacheReceiver!!, IntentFilter(
                    "com.soltetix.messenger.utils.ConversationContactCache.ACTION_FINISHED"
                )
            )

            try {
                // A failure to start the service is ignored; the cache load below still runs.
                startService(Intent(this, SyncService::class.java))
            } catch (e: Exception) {
                // wasn't able to start service
            }

            // Loader id 1 queries SMS conversations; initLoader reuses an existing loader with
            // this id.
            LoaderManager.getInstance(this).initLoader(
                1, null,
                object : LoaderManager.LoaderCallbacks<Cursor?> {
                    override fun onCreateLoader(
                        id: Int,
                        args: Bundle?
                    ): Loader<Cursor?> {
                        return CursorLoader(
                            this@SplashActivity, Telephony.Sms.Conversations.CONTENT_URI, null,
                            null, null, null
                        )
                    }

                    override fun onLoadFinished(
                        loader: Loader<Cursor?>,
                        data: Cursor?
                    ) {
                        if (data != null) {
                            val cache = app.conversationContactCache

                            // Checked again because the cache may have been refreshed between the
                            // request and the load.
                            if (cache.isCacheExpired) {
                                val threadIds = ArrayList<Long>()
                                // The position is saved and restored after the scan, so the cursor
                                // is left where it was found.
                                val cursorPosition = data.position

                                while (data.moveToNext()) {
                                    threadIds.add(
                                        data.getLong(
                                            data.getColumnIndex(
                                                Telephony.Sms.Conversations.THREAD_ID
                                            )
                                        )
                                    )
                                }

                                // Restoring the position undoes the scan, which reads one
                                // THREAD_ID from each row after the saved position.
                                data.moveToPosition(cursorPosition)

                                // Load cache entries for the collected threads in the background
                                ConversationContactCache.ContactLoadTask(
                                    cache
                                ).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    *threadIds.toTypedArray()
                                )
                            }
                        } else {
                            // A null cursor leaves nothing to load, so the cache wait is dropped
                            // and navigation continues.
                            cacheReceiver?.let {
                                LocalBroadcastManager.getInstance(this@SplashActivity)
                                    .unregisterReceiver(it)
                            }
                            cacheReceiver = null
                            continueToNext()
                        }
                    }

                    override fun onLoaderReset(loader: Loader<Cursor?>) {}
                })
        }
    }
}
