/*
 * Shows the screen for a level the user has just reached, with its badge image, its name, a share
 * button and a close button. On first creation it plays a win sound if in-app sounds are on. It
 * then scales the badge in with an overshoot, pulses it without end, and sets up an interstitial
 * ad. Back, close and the ad callback each clear AchievementReceiver.isDisplaying and ask it to
 * show any pending reward, so the next reward can appear.
 */
package app.achievement

import android.net.Uri
import android.os.Bundle
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.core.ViewIds
import app.core.WallpaperActivity
import app.utils.playSound
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.sms.mes.hands.R
import java.net.URLEncoder

class LevelActivity : WallpaperActivity() {
    override fun onBackPressed() {
        // Runs the reward bookkeeping and normal back handling only when handleExit does not take
        // over the exit.
        if (!handleExit()) {
            AchievementReceiver.isDisplaying = false
            AchievementReceiver.showPendingReward(this)
            // Fall back to finishing if the default back handling fails
            try {
                onBackPressedDispatcher.onBackPressed()
            } catch (e: IllegalStateException) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_level)

        // The extra must hold a Level constant name: a missing extra throws NullPointerException
        // and an unknown name throws IllegalArgumentException.
        val level = Level.valueOf(intent.getStringExtra("com.soltetix.messenger.EXTRA_LEVEL")!!)

        val resId = resources.getIdentifier("g10n_level_big1", "drawable", packageName)
        if (resId > 0) {
            // Needs the level drawables to have consecutive ids. The offset is ordinal - 1 from
            // g10n_level_big1, so ordinal 1 shows g10n_level_big1 and ordinal 2 the next id.
            findViewById<ImageView>(ViewIds.imageView_level).setImageResource(resId - 1 + level.ordinal)
        }
        // Needs the level name strings to have consecutive ids starting at g10n_level_rookie.
        // Ordinal 0 shows rookie and ordinal 1 the next string.
        findViewById<TextView>(ViewIds.textView_name).setText(level.ordinal + R.string.g10n_level_rookie)
        findViewById<ImageButton>(ViewIds.button_close).setOnClickListener { onBackPressed() }
        findViewById<Button>(ViewIds.button_share).setOnClickListener {
            AchievementReceiver.isDisplaying = false
            // The link carries the lowercase level name and its localised title, URL-encoded as
            // UTF-8.
            ShareDialog.show(this, ShareLinkContent.Builder().setContentUrl(Uri.parse("http://share.example/achievements/?type=" + level.name.lowercase()
                    + "&title=" + URLEncoder.encode(getString(level.ordinal + R.string.g10n_level_rookie), "utf-8"))).build())
        }

        // Skipped when the activity is re-created, for example after rotation, so the sound, intro
        // animation and ad are not repeated.
        if (savedInstanceState == null) {
            if (app.prefs.isInappSounds()) {
                playSound(R.raw.win)
            }

            // Grows the badge from 10% to full size over 1000 ms. The pivot is half the drawable's
            // intrinsic size, and the overshoot tension of 3 carries the badge past full size
            // before it settles.
            val anim = ScaleAnimation(0.1f, 1f, 0.1f, 1f,
                    findViewById<ImageView>(ViewIds.imageView_level).drawable.intrinsicWidth / 2f,
                    findViewById<ImageView>(ViewIds.imageView_level).drawable.intrinsicHeight / 2f)
            anim.interpolator = OvershootInterpolator(3f)
            anim.duration = 1000
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    // After the intro, the badge swings between 100% and 110% size, 1000 ms each
                    // way, reversing forever.
                    val pulse = ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                            findViewById<ImageView>(ViewIds.imageView_level).drawable.intrinsicWidth / 2f,
                            findViewById<ImageView>(ViewIds.imageView_level).drawable.intrinsicHeight / 2f)
                    pulse.interpolator = AccelerateDecelerateInterpolator()
                    pulse.duration = 1000
                    pulse.repeatMode = Animation.REVERSE
                    pulse.repeatCount = Animation.INFINITE
                    findViewById<ImageView>(ViewIds.imageView_level).startAnimation(pulse)
                }

                override fun onAnimationStart(animation: Animation) {}
            })
            findViewById<ImageView>(ViewIds.imageView_level).startAnimation(anim)

            // The ad callback does the same reward bookkeeping as leaving through back.
            initInterstitialAd {
                AchievementReceiver.isDisplaying = false
                AchievementReceiver.showPendingReward(this@LevelActivity)
            }
        }
    }
}
