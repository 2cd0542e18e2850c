package app.core

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.soltetix.messenger.App
import com.sms.mes.hands.R
import java.io.File
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.reward.RewardedVideoAd

open class WallpaperActivity: AppCompatActivity() {

    var rewardAvailable = false
    var rewardEarned = false
    var rewardPending = false
    var resumed = false
    var interstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedVideoAd? = null

    /**
     * Creates the "wallpapers" directory under filesDir on first use. The returned File itself is
     * not created, so callers write to it or check it.
     */
    fun getWallpaperFile(fileName: String): File {
        return File(filesDir, "wallpapers").run {
            if (!exists()) {
                mkdirs()
            }
            File(this, fileName)
        }
    }

    /**
     * Logs "<screenName>1stOpen" only the first time a screen name is seen. For example, "Chat"
     * logs "Chat1stOpen" once. The mark is stored before logging, so a repeated call never logs
     * twice.
     */
    fun trackFirstOpen(screenName: String) {
        if (!app.prefs.isScreenOpened(screenName)) {
            app.prefs.markScreenOpened(screenName)
            App.logEvent(this, screenName + "1stOpen")
        }
    }

    /**
     * Delegates to onBackPressed and always returns true.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    val app: App get() = applicationContext as App

    /** What app.utils.requestPermission runs once the permission asked with the request code is granted. */
    val permissionCallbacks = mutableMapOf<Int, () -> Unit>()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val onGranted = permissionCallbacks.remove(requestCode)
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onGranted?.invoke()
        }
    }

    /**
     * Returns true when this call took over the exit. Ad-free users finish immediately. Otherwise
     * it returns true only when interstitialAd is non-null and loaded, after showing it. On false the caller must handle the exit itself.
     */
    fun handleExit(): Boolean {
        return if (app.prefs.isPremium()) {
            finish()
            true
        } else {
            // Copied to a local so the null check and the calls use the same instance.
            val ad = interstitialAd
            when {
                ad?.isLoaded == true -> {
                    ad.show()
                    true
                }
                else -> false
            }
        }
    }

    fun showNoInternetDialog() {
        val dialog = MessageDialog(this, R.drawable.no_internet, getString(R.string.app_noInternet), getString(R.string.app_noInternet_text))
            .addPositiveButton(getString(R.string.app_noInternet_turnOnWifi), R.drawable.ic_wifi) {
                App.logAnalyticsEvent(this, App.AnalyticsEvent.NoInternetWifi)
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .addBottomButton(getString(R.string.app_noInternet_turnOnMobile), R.drawable.ic_mobile_signal) {
                App.logAnalyticsEvent(this, App.AnalyticsEvent.NoInternetMobile)
                startActivity(Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        dialog.show()
    }

    /**
     * The lifecycle is forwarded to rewardedAd. A null rewardedAd skips the call.
     */
    override fun onDestroy() {
        super.onDestroy()
        rewardedAd?.destroy(this)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        rewardedAd?.pause(this)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        rewardedAd?.resume(this)
    }

    /**
     * Does nothing for ad-free users, so interstitialAd stays null. The listener's onAdClosed runs
     * onClosed first and then finishes this activity, so onClosed must not rely on the activity
     * staying open.
     */
    fun initInterstitialAd(onClosed: (()->Unit)? = null) {
        if (app.prefs.isPremium()) {
            return
        }
        interstitialAd = InterstitialAd(this).apply {
            adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
            adListener = object : AdListener() {
                override fun onAdClosed() {
                    onClosed?.invoke()
                    finish()
                }
            }
            loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * The banner is added as GONE and becomes visible only from onAdLoaded. onAdFailedToLoad hides
     * it again, so a banner that fails takes no space.
     */
    fun loadBannerAd(parent: ViewGroup) {
        if (app.prefs.isPremium()) {
            return
        }
        val adView = AdView(this)
        adView.visibility = View.GONE
        parent.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView.visibility = View.GONE
            }
        }
        adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The screen width is passed in dp. For example, 1080 px at density 2.625 gives 411.
        adView.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (displayMetrics.widthPixels / displayMetrics.density).toInt())
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * Returns the item's action view, or null when there is no item or view. The image is set only
     * for an ImageButton with a non-zero iconRes. Padding is 6 dp vertically and 12 dp
     * horizontally, which is 18 px and 36 px at density 3.
     */
    fun setupMenuActionView(item: MenuItem?, iconRes: Int): View? {
        return item?.actionView?.also { view ->
            if (view is ImageButton && iconRes != 0) {
                view.setImageResource(iconRes)
            }
            val outValue = TypedValue()
            theme.resolveAttribute(R.attr.selectableItemBackgroundBorderless, outValue, true)
            view.setBackgroundResource(outValue.resourceId)
            (6 * resources.displayMetrics.density).toInt().let { padding ->
                view.setPadding(padding * 2, padding, padding * 2, padding)
            }
        }
    }

    companion object {
        /**
         * Scales both axes toward toScale and back with REVERSE. A null view does nothing. With
         * the default repeatCount the animator runs forever and is not returned, so it cannot be
         * cancelled from here.
         */
        fun animateScale(view: View?, toScale: Float, duration: Long, repeatCount: Int = ObjectAnimator.INFINITE) {
            view?.run {
                val objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("scaleX", toScale), PropertyValuesHolder.ofFloat("scaleY", toScale))
                objectAnimator.duration = duration
                objectAnimator.repeatMode = ObjectAnimator.REVERSE
                objectAnimator.repeatCount = repeatCount
                objectAnimator.start()
            }
        }
    }
}
