/*
 * Plays a one-second animation. After logging the FavouriteMsg event, it grows the emoji in with
 * an overshoot and sends 18 hearts outward from the centre as they fade. It then finishes itself
 * with a fade-out.
 */
package com.soltetix.messenger.chat

import android.graphics.Point
import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import app.chat.actions.FinishActivityRunnable
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R
import com.soltetix.messenger.App

class FavouriteLikedActivity : WallpaperActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favourite_liked)

        App.logAnalyticsEvent(this, App.AnalyticsEvent.FavouriteMsg)

        val imageViewEmoji = findViewById<ImageView>(ViewIds.imageView_emoji)

        imageViewEmoji.alpha = 0f
        imageViewEmoji.scaleX = 0.1f
        imageViewEmoji.scaleY = 0.1f
        imageViewEmoji.animate()
                .setDuration(1000)
                .setInterpolator(OvershootInterpolator(2f))
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .start()

        val size = Point()
        windowManager.defaultDisplay.getSize(size)

        // Hearts travel about half the shorter screen side; on a 1080 by 1920 screen the radius is
        // 540.
        val radius = Math.min(size.x, size.y) / 2

        val count = 18

        // Hearts burst out in all directions around the emoji
        for (i in 0..count - 1) {
            // Spreads the hearts 20 degrees apart, each shifted at random by up to 10 degrees
            // either way, so heart 3 lands between 50 and 70 degrees.
            val angle = i * 360.0 / count + (Math.random() - 0.5) * 360.0 / count

            // Each heart is centred in the emoji's parent and added at index 0, so it is drawn
            // behind the existing children.
            val imageViewHeart = ImageView(this)
            val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            imageViewHeart.layoutParams = layoutParams
            imageViewHeart.setImageResource(R.drawable.favourites_heart)
            imageViewHeart.rotation = angle.toFloat()
            imageViewHeart.scaleX = 0.5f
            imageViewHeart.scaleY = 0.5f
            // Distance runs from 0.75 to 1.25 times the radius, which is 405 to 675 pixels when
            // the radius is 540. Sine gives x and negated cosine gives y, so angle 0 moves
            // straight up and 90 moves right.
            val distance = (Math.random() * 0.5 + 0.75) * radius
            imageViewHeart.animate()
                    .setDuration(1000)
                    .setInterpolator(DecelerateInterpolator())
                    .alpha(0f)
                    .translationX((Math.sin(Math.toRadians(angle)) * distance).toFloat())
                    .translationY(-(Math.cos(Math.toRadians(angle)) * distance).toFloat())
                    .scaleX(1.5f)
                    .scaleY(1.5f)
                    .start()

            (findViewById<ImageView>(ViewIds.imageView_emoji).parent as ViewGroup).addView(imageViewHeart, 0)
        }

        // Finishing after 1000 ms matches the length of the emoji and heart animations.
        findViewById<ImageView>(ViewIds.imageView_emoji).postDelayed(FinishActivityRunnable(this), 1000)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, android.R.anim.fade_out)
    }
}
