/*
 * Shows an achievement that has just been unlocked, named by a string intent extra that holds an
 * AchievementType name. onCreate resolves the Achievement, fills the progress, image and title
 * views, and wires the close and share buttons. The shared AchievementReceiver.isDisplaying flag
 * is cleared by back, by share and by the interstitial callback. Back and the interstitial
 * callback also call showPendingReward, so a queued reward can follow.
 */
package app.achievement

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.core.ViewIds
import app.core.WallpaperActivity
import app.achievement.Achievement.AchievementType
import app.utils.playSound
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.soltetix.messenger.App
import com.soltetix.messenger.g10n.ProgressBar
import java.net.URLEncoder

class AchievementUnlockedActivity : WallpaperActivity() {

    /**
     * Unless handleExit() consumes the press, this clears the displaying flag, shows any pending
     * reward, then closes this screen.
     */
    override fun onBackPressed() {
        if (!handleExit()) {
            AchievementReceiver.apply {
                isDisplaying = false
                showPendingReward(this@AchievementUnlockedActivity)
            }
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.sms.mes.hands.R.layout.activity_achievement_unlocked)

        // valueOf throws if the extra is not an exact enum name, and !! throws if the extra is
        // absent.
        val type = AchievementType.valueOf(intent.getStringExtra("com.soltetix.messenger.EXTRA_ACHIEVEMENT")!!)
        val achievement = app.gamification.achievements[type]
        if (achievement == null) {
            App.logError(
                "AchievementUnlockedActivity.onCreate",
                Exception(
                    "Achievement ${intent.getStringExtra("com.soltetix.messenger.EXTRA_ACHIEVEMENT")} can't be found"
                )
            )
            finish()
            // finish() does not stop onCreate, so this return keeps the code below from using a
            // null achievement.
            return
        }

        AchievementProgress.bind(findViewById<ProgressBar>(ViewIds.progressBar_achievement), type, type.limit)

        findViewById<ImageView>(ViewIds.imageView_avatar)
            .setImageResource(achievement.imageResId)

        val check = findViewById<ImageView>(ViewIds.imageView_check)
        check.visibility = View.VISIBLE

        findViewById<TextView>(ViewIds.textView_title).text = achievement.name
        // Routes through onBackPressed, so closing also clears the flag and shows any pending
        // reward.
        findViewById<ImageButton>(ViewIds.button_close).setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(ViewIds.button_share).setOnClickListener {
            AchievementReceiver.isDisplaying = false
            // Clears the flag but neither shows a pending reward nor finishes. The link lowercases
            // the type and URL-encodes the name so spaces or ampersands cannot break the query;
            // for example, EARLY_BIRD gives type=early_bird.
            ShareDialog.show(
                this,
                ShareLinkContent.Builder()
                    .setContentUrl(
                        Uri.parse(
                            "http://share.example/achievements/?type=" + type.name.lowercase() +
                                    "&title=" + URLEncoder.encode(achievement.name, "utf-8")
                        )
                    ).build()
            )
        }
        // The bundle is null only on first creation, so a recreated screen, for example after
        // rotation, replays neither the sound nor the ad.
        if (savedInstanceState == null) {
            if (app.prefs.isInappSounds())
                playSound(com.sms.mes.hands.R.raw.win)

            this.initInterstitialAd {
                AchievementReceiver.isDisplaying = false
                AchievementReceiver.showPendingReward(this)
            }
        }
    }
}
