/*
 * Shows a sticker reward dialog. It takes the sticker URI from the intent, the saved state or the
 * sticker at the manager's current index, then shows one of two layouts: a greyed-out locked
 * preview with one acknowledge button, or the offer with a scaled "2x" button. Tapping that button
 * shows a loaded rewarded ad. The ad's callback advances the stored sticker index, swaps the image
 * and reveals the send button. Sending opens RecipientInputActivity with the sticker attached and
 * closes the dialog, while stickerUri and rewardVideoWatched are kept across recreation through
 * onSaveInstanceState.
 */
package com.soltetix.messenger.sticker

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import app.core.RewardListener
import app.core.WallpaperActivity

import app.extensions.loadRewardedAd
import app.extensions.startConfetti
import app.extensions.tintView
import app.utils.playSound

import com.google.android.gms.ads.AdRequest

import com.soltetix.messenger.App
import com.soltetix.messenger.chat.RecipientInputActivity

import com.sms.mes.hands.R

class DailyGiftDialog : WallpaperActivity() {
    /**
     * Set only on first creation; back presses are ignored until 3000 ms after it, and after
     * recreation it stays 0.
     */
    var openedAtMillis = 0L
    var stickerUri : Uri? = null
    var rewardVideoWatched = false
    private val button_close by lazy { findViewById<View>(R.id.button_close) }
    private val imageView_sticker by lazy { findViewById<ImageView>(R.id.imageView_sticker) }
    private val textView_title by lazy { findViewById<TextView>(R.id.textView_title) }
    private val textView_desc by lazy { findViewById<TextView>(R.id.textView_desc) }
    private val button_get2xSticker by lazy { findViewById<View>(R.id.button_get2xSticker) }
    private val button_sendStickerBlue by lazy { findViewById<View>(R.id.button_sendStickerBlue) }
    private val button_sendStickerWhite by lazy { findViewById<View>(R.id.button_sendStickerWhite) }
    private val button_understand by lazy { findViewById<View>(R.id.button_understand) }
    private val confettiView by lazy { findViewById<View>(R.id.confettiView) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.sticker_daily_gift_dialog)

        button_close.tintView(R.color.textLight)
        button_close.setOnClickListener(handleButtonClick)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        findViewById<View>(R.id.layout_root).setOnClickListener(handleButtonClick)

        // The intent extra wins; otherwise this uses the large resource of the sticker at
        // lastStickerIndex in group 0 of the sticker manager.
        stickerUri = intent.getParcelableExtra<Uri>("com.soltetix.messenger.sticker.EXTRA_RESOURCE_URI") ?: app.stickerManager[0][app.stickerManager.lastStickerIndex].lgResUri

        if (savedInstanceState != null) {
            rewardVideoWatched = savedInstanceState.getBoolean("com.soltetix.messenger.sticker.EXTRA_REWARDED_VIDEO_WATCHED", false)
            // On recreation the saved value replaces whatever was resolved above, and a missing
            // entry yields null.
            stickerUri = savedInstanceState.getParcelable("com.soltetix.messenger.sticker.EXTRA_RESOURCE_URI")
        }

        // requireNotNull throws IllegalArgumentException with this message when no URI was
        // resolved.
        imageView_sticker.setImageURI(requireNotNull(stickerUri) {
            "No resourceUri for Sticker found"
        })
        if (intent.getBooleanExtra("com.soltetix.messenger.sticker.EXTRA_ITEM_DISABLED", false)) {
            textView_title.text = getString(R.string.sticker_dialogTitleNextSticker)
            textView_desc.text = getString(R.string.sticker_dialogDescNextSticker)
            button_get2xSticker.visibility = View.GONE
            button_sendStickerWhite.visibility = View.GONE
            button_understand.visibility = View.VISIBLE
            // Show the locked sticker greyed out and half transparent
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)
            val filter = ColorMatrixColorFilter(matrix)
            imageView_sticker.colorFilter = filter
            imageView_sticker.imageAlpha = 127

            button_understand.setOnClickListener(handleButtonClick)
            // Returning here skips the sound, the scale animation, the interstitial setup and the
            // confetti for a locked sticker, but onResume still runs.
            return
        } else {
            button_get2xSticker.setOnClickListener(handleButtonClick)
            button_sendStickerBlue.setOnClickListener(handleButtonClick)
            button_sendStickerWhite.setOnClickListener(handleButtonClick)
            WallpaperActivity.animateScale(button_get2xSticker, 1.1f, 300L)
            // The send button appears at once if the reward was already earned before recreation,
            // or if the index is the last in group 0 (for example size 5, index 4).
            if (rewardVideoWatched || app.stickerManager.lastStickerIndex == app.stickerManager[0].size - 1) showSendButtons()
        }

        // This runs only on first creation, so recreation neither replays the sound nor restarts
        // the back-press delay.
        if (savedInstanceState == null) {
            openedAtMillis = System.currentTimeMillis()
            if (app.prefs.isInappSounds()) {
                playSound(R.raw.win)
            }
        }

        // Grows the sticker from 20% to full size over 1000 ms, and the overshoot tension of 3
        // carries it past full size before it settles.
        val imageScaleAnimation = ObjectAnimator
                .ofPropertyValuesHolder(
                        imageView_sticker,
                        PropertyValuesHolder.ofFloat("scaleX", 0.2f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0.2f, 1f)).apply {
                    duration = 1000
                    interpolator = OvershootInterpolator(3f)
                }
        imageScaleAnimation.start()
        initInterstitialAd()
        confettiView.startConfetti()
    }

    override fun onResume() {
        super.onResume()

        // Receives a Boolean from RewardListener. On true it bumps the stored index if more
        // stickers exist, reloads the sticker image, reveals the send button and plays the sound.
        // On false it closes the dialog.
        val rewardCallback: (Boolean) -> Unit = {
            rewardVideoWatched = it
            if (it) {
                if (app.stickerManager.hasMoreStickers()) {
                    val stickerManager = app.stickerManager
                    // Persists the next index under "lastStickerIndex" in the manager's
                    // SharedPreferences before the sticker is looked up again below.
                    stickerManager.prefs.edit().putInt("lastStickerIndex", stickerManager.lastStickerIndex + 1).apply()
                }
                stickerUri = app.stickerManager[0][app.stickerManager.lastStickerIndex].lgResUri
                imageView_sticker.setImageURI(stickerUri)

                showSendButtons()
                if (app.prefs.isInappSounds()) {
                    playSound(R.raw.win)
                }
            } else {
                finish()
            }
        }

        // A new load starts only when rewardAvailable is false and there is no loaded ad; setting
        // rewardAvailable to true below makes later resumes skip this block.
        if (!rewardAvailable && (rewardedAd == null || !rewardedAd!!.isLoaded)) {
            rewardPending = false
            rewardEarned = false
            rewardedAd = loadRewardedAd()
            // The listener is attached before loadAd, so every event from this ad reaches
            // rewardCallback.
            rewardedAd?.rewardedVideoAdListener = RewardListener(this, rewardCallback)
            rewardAvailable = true
            rewardedAd?.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdRequest.Builder().build())
        }
    }

    /**
     * Used both after a reward and when no further sticker exists, leaving the blue send button as
     * the only action.
     */
    fun showSendButtons() {
        button_get2xSticker.visibility = View.GONE
        button_sendStickerWhite.visibility = View.GONE
        button_sendStickerBlue.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Back closes the dialog only when handleExit returns false and at least 3000 ms have
        // passed; a press at 2500 ms does nothing.
        if (!handleExit() && System.currentTimeMillis() - openedAtMillis >= 3000) super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the same keys that onCreate reads back.
        outState.putParcelable("com.soltetix.messenger.sticker.EXTRA_RESOURCE_URI", stickerUri)
        outState.putBoolean("com.soltetix.messenger.sticker.EXTRA_REWARDED_VIDEO_WATCHED", rewardVideoWatched)
    }

    /**
     * The root layout shares this listener, so a tap outside the card goes through onBackPressed
     * and waits for the same 3000 ms delay.
     */
    private val handleButtonClick = View.OnClickListener {
        when(it.id) {
            R.id.button_sendStickerBlue, R.id.button_sendStickerWhite -> openRecipientInput()
            R.id.button_close, R.id.layout_root -> onBackPressed()
            R.id.button_understand -> finish()
            // `also` logs the analytics event after every tap, whether or not an ad was shown.
            R.id.button_get2xSticker -> handleRewardedAdClick().also {
                App.logAnalyticsEvent(this, App.AnalyticsEvent.DailyGift2x)
            }
        }
    }

    private fun openRecipientInput() {
        App.logAnalyticsEvent(this, App.AnalyticsEvent.DailyGiftSend)
        // The dialog finishes right after starting the recipient screen, so Back from there does
        // not return to it.
        startActivity(Intent(this, RecipientInputActivity::class.java)
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, stickerUri)
                .putExtra("com.soltetix.messenger.chat.EXTRA_OPEN_KEYBOARD", 3))
        finish()
    }

    /**
     * A loaded ad is shown; when offline, a no-internet dialog appears instead. Otherwise only
     * rewardPending is set, which onResume clears when it starts a fresh load.
     */
    private fun handleRewardedAdClick() {
        when {
            rewardedAd != null && rewardedAd!!.isLoaded -> rewardedAd?.show()
            !app.isOnline -> showNoInternetDialog()
            else -> rewardPending = true
        }
    }
}
