/*
 * Caches native ads that load in batches and hands one to each listener that asks. When fresh ads
 * are pending, a request is served at once from the pending list. Otherwise the listener waits in
 * a weak-reference queue and a batch load starts. Each arriving ad goes to the oldest live waiter
 * or, if none is left, into the pending list. All pending ads share one 30-minute deadline,
 * stamped when the list goes from empty to non-empty.
 */
package app.ads.ui

import android.content.Context

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.soltetix.messenger.App

import java.lang.ref.WeakReference

class NativeAdManager(private val context: Context) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    interface AdLoadedListener {
        fun onAdLoaded(nativeAd: UnifiedNativeAd)
    }

    private var loading = false
    /**
     * This stays zero until ads are pending, so the expiry check in addAdLoadedListener always
     * passes while the list is empty.
     */
    private var nextAdTime: Long = 0
    private val pendingAds = mutableListOf<UnifiedNativeAd>()
    private val adLoadedListeners = mutableListOf<WeakReference<AdLoadedListener>>()

    override fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd) {
        // This is cleared on every arrival, so after the first ad of a batch comes in, another
        // loadAds call may send a new request.
        loading = false
        synchronized(adLoadedListeners) {
            // Cleared references are dropped. The first live listener takes this ad and the method
            // returns, so one ad serves at most one waiter.
            while (!adLoadedListeners.isEmpty()) {
                val listenerRef = adLoadedListeners.removeAt(0)
                val listener = listenerRef.get() ?: continue
                App.logDebug("NativeAdManager.onUnifiedNativeAdLoaded", "Serving ad")
                listener.onAdLoaded(ad)
                return
            }
        }
        synchronized(pendingAds) {
            if (pendingAds.isEmpty()) {
                nextAdTime = System.currentTimeMillis() + 30 * 60 * 1000 // 30 minutes
            }
            pendingAds.add(ad)
        }
    }

    fun removeAdLoadedListener(adLoadedListener: AdLoadedListener) {
        synchronized(adLoadedListeners) {
            var index = 0
            // The index advances only when nothing was removed, because removeAt shifts the next
            // element into the same slot. Cleared references are pruned along the way.
            while (index < adLoadedListeners.size) {
                val ref = adLoadedListeners[index].get()
                if (ref == null || ref == adLoadedListener) {
                    adLoadedListeners.removeAt(index)
                } else {
                    ++index
                }
            }
        }
    }

    fun addAdLoadedListener(adLoadedListener: AdLoadedListener) {
        synchronized(pendingAds) {
            // An expired batch is destroyed and dropped as a whole.
            if (System.currentTimeMillis() > nextAdTime) {
                pendingAds.forEach { it.destroy() }
                pendingAds.clear()
                nextAdTime = 0
            }
            // Example: with three fresh ads pending, one is handed over and two remain, so no load
            // starts. The next call leaves one ad and starts a refill.
            if (!pendingAds.isEmpty()) {
                val nativeAd = pendingAds.removeAt(0)
                // The listener is called synchronously while the pendingAds lock is held.
                adLoadedListener.onAdLoaded(nativeAd)

                if (pendingAds.size <= 1) {
                    loadAds()
                }
                return
            }
        }

        synchronized(adLoadedListeners) {
            // The listener is held weakly, so one that goes away without calling
            // removeAdLoadedListener is not kept alive. It is skipped when an ad arrives.
            adLoadedListeners.add(WeakReference<AdLoadedListener>(adLoadedListener))
        }
        loadAds()
    }

    fun loadAds() {
        // Keeps to one batch request at a time. loading is cleared when an ad arrives or the load fails.
        if (loading) {
            return
        }

        loading = true
        App.logDebug("NativeAdManager.loadAds", "Loading next ad batch")
        val builder = AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
        builder.forUnifiedNativeAd(this)
        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                loading = false
            }
        })
        val videoOptions = VideoOptions.Builder()
                .build()
        val adOptions = NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()
        builder.withNativeAdOptions(adOptions)
        val adLoader = builder.build()
        // Request a batch of up to 5 ads
        adLoader.loadAds(AdRequest.Builder().build(), 5)
    }
}
