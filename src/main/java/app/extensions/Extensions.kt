/*
 * Small view and context helpers: the rewarded-video ad instance from MobileAds, tinting by colour
 * resource, and a one-shot confetti effect. The confetti is drawn by a private drawable that
 * redraws each time its animated fraction changes.
 */
package app.extensions

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardedVideoAd
import kotlin.random.Random

fun Context.loadRewardedAd(): RewardedVideoAd? = MobileAds.getRewardedVideoAdInstance(this)

/** Tints an image view's image, any other view's background, with a colour resource. */
fun View.tintView(@ColorRes colorRes: Int) {
    // The colour resource is read as a state list, so per-state colours carry over to the tint.
    val colors = ContextCompat.getColorStateList(context, colorRes)
    if (this is ImageView) ImageViewCompat.setImageTintList(this, colors) else ViewCompat.setBackgroundTintList(this, colors)
}

/** Lets coloured pieces fall across the view once, for three seconds. */
fun View.startConfetti() {
    val confetti = ConfettiDrawable()
    background = confetti
    // Drives fraction from 0 to 1 over 3000 ms. The drawable stays as the background after the run
    // ends.
    ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 3000
        addUpdateListener { confetti.fraction = it.animatedValue as Float }
        start()
    }
}

private class ConfettiDrawable : Drawable() {
    private val colors = intArrayOf(0xFFFF2D55.toInt(), 0xFFFFCC00.toInt(), 0xFF4CD964.toInt(), 0xFF1E88E5.toInt(), 0xFFFF9500.toInt())
    /**
     * Each piece holds x and start, both in 0..1 as fractions of width and height, and a speed in
     * 0.5..1.5.
     */
    private val pieces = List(80) { floatArrayOf(Random.nextFloat(), Random.nextFloat(), 0.5f + Random.nextFloat()) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var fraction = 0f
        set(value) {
            // Invalidating on each set makes every animator update redraw.
            field = value
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        pieces.forEachIndexed { i, (x, start, speed) ->
            paint.color = colors[i % colors.size]
            // y starts at (start − 1)·h, above the top, and moves 2·speed·h over the run. Example:
            // start 0.3, speed 1, h 1000 goes from −700 to 1300.
            val y = (start - 1f + fraction * speed * 2f) * h
            // Each piece is a 16 × 10 px rectangle, coloured by index through the five colours in
            // turn.
            canvas.drawRect(x * w, y, x * w + 16f, y + 10f, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        // A single shared paint means alpha and colour filter apply to all pieces.
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
