/*
 * Measures the soft keyboard with a zero-width, full-height popup whose window resizes as the
 * keyboard opens and closes. On each global layout of the popup's content, the bottom of the
 * visible frame is compared with the screen height. Positive heights are kept per orientation and
 * can be saved to and restored from a Bundle. Every measurement, including 0, goes to the current
 * observer. close() drops the observer before dismissing, so no later layout reaches it.
 */
package app.core

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow

/** Told the soft keyboard's height whenever it changes (0 when it is hidden). */
interface KeyboardHeightObserver {
    /**
     * height is in pixels; orientation is a Configuration.ORIENTATION_ value.
     */
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}

/**
 * An invisible, full-height popup that resizes with the soft keyboard: the part of the screen
 * below its visible frame is the keyboard. Shown over parentView once that view has a window.
 */
class KeyboardHeightProvider(private val activity: Activity) : PopupWindow(activity) {
    private val popupView = FrameLayout(activity)
    val parentView: View = activity.findViewById(android.R.id.content)
    private var observer: KeyboardHeightObserver? = null
    /**
     * The last positive height seen in each orientation, 0 until one is measured there. Only
     * measurement and restoreState change them.
     */
    var keyboardPortraitHeight = 0
        private set
    var keyboardLandscapeHeight = 0
        private set

    init {
        contentView = popupView
        // ADJUST_RESIZE makes the popup's window shrink with the keyboard, which is exactly what
        // the measurement reads.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width keeps the popup invisible across the screen, while MATCH_PARENT height lets
        // its bottom follow the keyboard.
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setBackgroundDrawable(ColorDrawable(0))
        popupView.viewTreeObserver.addOnGlobalLayoutListener { handleOnGlobalLayout() }
    }

    fun setKeyboardHeightObserver(observer: KeyboardHeightObserver?) {
        this.observer = observer
    }

    fun close() {
        observer = null
        dismiss()
    }

    fun saveState(): Bundle = Bundle().apply {
        putInt("keyboardPortraitHeight", keyboardPortraitHeight)
        putInt("keyboardLandscapeHeight", keyboardLandscapeHeight)
    }

    fun restoreState(state: Bundle) {
        // Keys missing from the Bundle read as 0.
        keyboardPortraitHeight = state.getInt("keyboardPortraitHeight")
        keyboardLandscapeHeight = state.getInt("keyboardLandscapeHeight")
    }

    private fun handleOnGlobalLayout() {
        val screenSize = Point()
        activity.windowManager.defaultDisplay.getSize(screenSize)
        val rect = Rect()
        popupView.getWindowVisibleDisplayFrame(rect)
        val orientation = activity.resources.configuration.orientation
        // Example: a screen 1920 px high with the frame bottom at 1200 gives 720. With the
        // keyboard hidden the bottom reaches the screen height, giving 0.
        val keyboardHeight = screenSize.y - rect.bottom
        // Only positive heights are stored, so hiding the keyboard keeps the last known height for
        // that orientation.
        if (keyboardHeight > 0) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) keyboardPortraitHeight = keyboardHeight
            else keyboardLandscapeHeight = keyboardHeight
        }
        observer?.onKeyboardHeightChanged(keyboardHeight, orientation)
    }
}
