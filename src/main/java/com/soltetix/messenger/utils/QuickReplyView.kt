/*
 * Shows a row of emoji buttons for quick replies, where every child must be an EmojiTextView and
 * tapping one passes its text to clickListener. Button texts come from the saved quick replies
 * first, then from the default emojis. Becoming visible refills the buttons, slides the row up and
 * fades each child in with a stagger. While attached to a window, a local broadcast receiver
 * refills the buttons when either named resource reports download progress of 100.
 */
package com.soltetix.messenger.utils

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.App
import com.soltetix.messenger.emoji.EmojiTextView

class QuickReplyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Default emojis are used in this order after the saved replies, skipping any that already
     * appear among the replies.
     */
    private val emojis = arrayOf("\uD83D\uDE0D", "\uD83D\uDC4D", "\uD83D\uDE02", "\uD83D\uDCA9", "\uD83D\uDE0E", "\uD83D\uDC4E", "\uD83D\uDE22")

    var clickListener: ((String) -> Unit)? = null

    private val progressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == "com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS") {
                if ((intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") == "emojione_android.ttf" || intent.getStringExtra("com.soltetix.messenger.EXTRA_RES") == "animated.zip")) {
                    // Only exactly 100 triggers a refill; the -1 default means an intent without
                    // the progress extra never matches.
                    if (intent.getIntExtra("com.soltetix.messenger.EXTRA_PROGRESS", -1) == 100) {
                        populateReplies()
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The receiver is registered here and removed on detach, so refills only happen while the
        // view is in a window.
        LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver, IntentFilter("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver)
    }

    override fun setVisibility(visibility: Int) {
        // The old visibility must be read before the super call, so setting VISIBLE again does not
        // refill or replay the animations.
        val changed = this.visibility != visibility
        super.setVisibility(visibility)
        if (changed && visibility == View.VISIBLE) {
            populateReplies()

            val animator = ObjectAnimator.ofFloat(this, "translationY", 48 * resources.displayMetrics.density, 0f)
            animator.interpolator = DecelerateInterpolator()
            animator.duration = 400
            animator.start()

            for (i in 0 until childCount) {
                val child = getChildAt(i)
                child.alpha = 0f

                val t = ObjectAnimator.ofFloat(child, "translationY", 16 * resources.displayMetrics.density, 0f)
                t.interpolator = DecelerateInterpolator()
                t.duration = 400
                // Later children start later: child 3 slides after 3*400/7 = 171 ms and fades
                // after 3*400/10 = 120 ms.
                t.startDelay = i * 400L / 7
                t.start()

                val a = ObjectAnimator.ofFloat(child, "alpha", 0f, 1f)
                a.interpolator = DecelerateInterpolator()
                a.duration = 400
                a.startDelay = i * 400L / 10
                a.start()
            }
        }
    }

    // Fills the children with the saved replies first, then with default emojis not already among them.
    private fun populateReplies() {
        // In the layout editor no saved replies are read, so every button gets a default emoji.
        val replies = if (isInEditMode) emptyList<String>() else App.from(context).prefs.quickReplies

        var nextEmoji = 0
        for (i in 0 until childCount) {
            val button = getChildAt(i) as EmojiTextView
            // The text is read when the button is clicked, so the listener sends whatever the
            // button shows at that moment.
            button.setOnClickListener { clickListener?.invoke(button.text.toString()) }

            if (i < replies.size) {
                button.text = replies[i]
            } else {
                // With replies [emojis[1]] and three buttons, button 1 gets emojis[0] and button 2
                // skips emojis[1] to get emojis[2].
                while (replies.contains(emojis[nextEmoji])) {
                    nextEmoji++
                }
                button.text = emojis[nextEmoji++]
            }
        }
    }
}
