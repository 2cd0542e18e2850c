/*
 * Shows a pulsing image over a transparent window and waits for the user to dismiss it or accept
 * it. The close button goes through onBackPressed, so it obeys the same start-time gate as the
 * hardware back key. The accept button stores the "walkingModeShown" flag, returns RESULT_OK and
 * finishes. startTime, set in onCreate, is the only state that onBackPressed reads.
 */
package com.soltetix.messenger.chat

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

class WalkingModeDialog : WallpaperActivity() {

    /**
     * Holds wall-clock milliseconds and is set only on a fresh create, so onBackPressed can
     * measure how long the screen has been shown.
     */
    private var startTime = 0L

    override fun onBackPressed() {
        // Ignore back button for first three seconds
        if (!handleExit() && System.currentTimeMillis() - startTime >= 3000L) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Set layout and window properties
        setContentView(R.layout.dialog_walking_mode)
        // Colour 0 is fully transparent ARGB, so only the layout itself draws over what lies
        // behind.
        window.setBackgroundDrawable(ColorDrawable(0))
        // Touches outside the window do nothing, so the buttons and the back key are the only ways
        // out.
        setFinishOnTouchOutside(false)
        // Action 0 calls onBackPressed rather than finish, so this button is blocked by the same
        // three-second gate.
        findViewById<ImageButton>(ViewIds.button_close).setOnClickListener(ActionClickListener(0, this))
        ViewCompat.setBackgroundTintList(findViewById<Button>(ViewIds.button_toggle), ContextCompat.getColorStateList(this, R.color.walkingMode_background_button))
        findViewById<Button>(ViewIds.button_toggle).setOnClickListener(ActionClickListener(1, this))

        loadBannerAd(findViewById(ViewIds.adViewContainer))

        // Record start time unless the activity is being restored from a saved state
        if (savedInstanceState == null) {
            startTime = System.currentTimeMillis()
        }

        // Animate imageView on loop, with duration lengthened by a random amount up to a second
        val imageView = findViewById<ImageView>(ViewIds.imageView)
        val animator = ObjectAnimator.ofPropertyValuesHolder(
            imageView,
            PropertyValuesHolder.ofFloat("scaleX", 0.8f, 1.0f),
            PropertyValuesHolder.ofFloat("scaleY", 0.8f, 1.0f),
            PropertyValuesHolder.ofFloat("alpha", 0.3f, 1.0f)
        )

        // Math.random() is in [0, 1), so the duration falls between 1000 and 1999 ms. For example,
        // 0.42 gives 1420 ms per pass, and with REVERSE one grow-and-fade cycle takes twice that.
        animator.duration = 1000L + (Math.random() * 1000).toLong()
        animator.repeatMode = ValueAnimator.REVERSE
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.start()
    }

    /**
     * Action codes are 0 for close and 1 for accept; any other value makes onClick do nothing.
     */
    private class ActionClickListener(private val action: Int, val target: WalkingModeDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            when(action) {
                0 -> target.onBackPressed()
                1 -> {
                    // The flag is written with apply(), which does not wait for the write to
                    // finish before setResult and finish run.
                    target.app.prefs.getPrefs().edit().putBoolean("walkingModeShown", true).apply()
                    target.setResult(RESULT_OK)
                    target.finish()
                }
            }
        }
    }
}
