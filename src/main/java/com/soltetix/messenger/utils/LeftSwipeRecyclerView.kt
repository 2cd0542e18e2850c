/*
 * Turns a mostly sideways drag into a swipe of every row at once. Interception decides when a drag
 * counts as a swipe. onTouchEvent then sends the signed horizontal offset to the adapter and to
 * every visible view holder. Lifting or cancelling the gesture resets them all to zero. Both touch
 * methods share downX, downY, swiping and swipeOffset. The adapter must be a SwipeAdapter and
 * every child a SwipeViewHolder, or the casts throw ClassCastException.
 */
package com.soltetix.messenger.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.recyclerview.widget.RecyclerView

import app.chat.actions.MessageViewHolder
import app.ads.ui.CursorRecyclerAdapter

import kotlin.math.abs

class LeftSwipeRecyclerView : RecyclerView {
    /**
     * -1 marks that no down event is active, and isSwipe refuses to start a swipe while downX
     * holds it.
     */
    var downX = -1f
    var downY = -1f
    var touchSlop = 0
    var swipeOffset = 0f
    var swiping = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // The scaled touch slop is read once on the first intercepted event and then cached.
        if (touchSlop == 0) {
            val configuration = ViewConfiguration.get(context)
            touchSlop = configuration.scaledTouchSlop
        }

        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                swiping = false
            }
            MotionEvent.ACTION_CANCEL -> {
                // While rows are offset, the list claims the cancel so that onTouchEvent can reset
                // them.
                if (swipeOffset != 0f) {
                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                if (swipeOffset != 0f) {
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Take over the gesture once the finger has moved past the touch slop
                if (!swiping) {
                    swiping = isSwipe(e)
                }
                // Once a swipe starts, returning true takes the rest of the gesture away from the
                // child views.
                return swiping || super.onInterceptTouchEvent(e)
            }
        }
        return super.onInterceptTouchEvent(e)
    }

    // Only a mostly sideways move past the slop is a swipe; a vertical one is left to
    // RecyclerView's own scrolling.
    private fun isSwipe(e: MotionEvent) = downX != -1f && abs(downX - e.x) >= touchSlop && abs(downX - e.x) > abs(downY - e.y)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!swiping) {
                    swiping = isSwipe(e)
                }
                if (swiping) {
                    // The offset is signed, so a leftward drag gives a negative value; down at 300
                    // and now at 220 gives -80.
                    swipeOffset = e.x - downX
                    (adapter as SwipeAdapter).swipeOffset = swipeOffset
                    for (i in 0 until childCount) {
                        (getChildViewHolder(getChildAt(i)) as SwipeViewHolder)
                                .onSwipe(swipeOffset)
                    }
                }
            }
        }

        // A lift that never became a swipe is reported as a click.
        if (e.actionMasked == MotionEvent.ACTION_UP && !swiping) {
            performClick()
        }
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            downX = -1f
            downY = -1f
            swiping = false
            // Snap all visible rows back to their resting position
            if (swipeOffset != 0f) {
                swipeOffset = 0f
                (adapter as SwipeAdapter).swipeOffset = 0f
                for (i in 0 until childCount) {
                    (getChildViewHolder(getChildAt(i)) as SwipeViewHolder)
                            .onSwipe(swipeOffset)
                }
            }
        }
        // The superclass still gets every event, so its own scroll handling stays in step.
        return super.onTouchEvent(e)
    }

    /**
     * The list's adapter must extend this class, which holds the offset currently applied to the
     * rows.
     */
    abstract class SwipeAdapter(context: Context) : CursorRecyclerAdapter<MessageViewHolder>(context, null) {
        var swipeOffset = 0f
    }

    abstract class SwipeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun onSwipe(offset: Float)
    }
}
