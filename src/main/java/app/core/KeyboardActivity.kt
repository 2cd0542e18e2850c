/*
 * Activity base that switches a bottom input area between nothing, the system soft keyboard and
 * fragments that subclasses supply through createFragment. setKeyboardMode is the single switch
 * point. It records the mode, asks InputMethodManager to show or hide the keyboard, swaps the
 * fragment tagged "keyboard" in keyboardContainer and reports through onKeyboardModeChanged.
 * KeyboardHeightProvider reports the real keyboard height, which sizes keyboardContainer and is
 * stored in app.prefs for later starts. Subclasses must assign keyboardEditText and
 * keyboardContainer before onResume, and pause and resume close and reopen the soft keyboard
 * through pendingKeyboardMode.
 */
package app.core

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.os.ResultReceiver
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.soltetix.messenger.App
import kotlin.math.min

open class KeyboardActivity: WallpaperActivity(), KeyboardHeightObserver {

    lateinit var keyboardEditText: EditText
    lateinit var keyboardContainer: ViewGroup
    var keyboardMode: Int //0-none, 1-soft keyboard, other-fragment from createFragment
        get() = currentKeyboardMode
        /**
         * The setter gets another JVM name because its default name would clash with the
         * setKeyboardMode function below; both routes run that function.
         */
        @JvmName("assignKeyboardMode") set(value) = setKeyboardMode(value)
    private var currentKeyboardMode = 0
    /**
     * Mode saved in onPause and reapplied in onResume; onStop clears it when it was the soft
     * keyboard.
     */
    var pendingKeyboardMode = 0
    lateinit var keyboardHeightProvider: KeyboardHeightProvider
    var keyboardHeightInitialized = false
    /**
     * Keyed by mode; a null from createFragment is cached too, so createFragment is not asked
     * again for that mode.
     */
    val fragmentCache = mutableMapOf<Int, Fragment?>()

    open fun createFragment(position: Int): Fragment? {
        return null
    }

    fun getOrCreateFragment(position: Int): Fragment? {
        if (!fragmentCache.containsKey(position)) {
            fragmentCache[position] = createFragment(position)
        }
        return fragmentCache[position]
    }

    open fun onKeyboardModeChanged(mode: Int) {}

    /**
     * Does nothing when the mode is unchanged or the activity is finishing. currentKeyboardMode is
     * set before any callback runs, so keyboardMode already reads newMode inside them.
     */
    fun setKeyboardMode(newMode: Int) {
        if (keyboardMode != newMode && !isFinishing) {
            val oldMode = keyboardMode
            currentKeyboardMode = newMode
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            when (newMode) {
                1 -> { //text
                    val fragmentTag = "keyboard"
                    val currentFragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                    if (currentFragment != null) {
                        supportFragmentManager.beginTransaction().apply {
                            remove(currentFragment)
                            commit()
                        }
                    }
                    // showSoftInput returns false when the request is not accepted. The mode is
                    // then rolled back and the same switch retried 10 ms later, which repeats
                    // until a call succeeds or the activity is finishing.
                    if (!imm.showSoftInput(keyboardEditText, 1, object: ResultReceiver(Handler()) {
                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                            App.logAnalyticsEvent(this@KeyboardActivity, App.AnalyticsEvent.ChatKeyboardOpen)
                            // The container appears 50 ms later, and only if no other mode was
                            // chosen meanwhile.
                            keyboardEditText.postDelayed({
                                if (keyboardMode == 1) {
                                    setKeyboardVisible(true)
                                }
                            }, 50)
                            onKeyboardModeChanged(newMode)
                        }
                    })) {
                        currentKeyboardMode = oldMode
                        keyboardEditText.postDelayed({setKeyboardMode(newMode)}, 10)
                    }
                }
                0 -> { //none
                    // When leaving the soft keyboard, listeners hear of the change only after the
                    // hide request reports back; otherwise they hear at once.
                    if (oldMode == 1) {
                        imm.hideSoftInputFromWindow(keyboardEditText.windowToken, 0, object: ResultReceiver(Handler()) {
                            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                                onKeyboardModeChanged(newMode)
                            }
                        })
                    } else {
                        onKeyboardModeChanged(newMode)
                    }
                    val fragmentTag = "keyboard"
                    val currentFragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                    if (currentFragment != null) {
                        supportFragmentManager.beginTransaction().apply {
                            remove(currentFragment)
                            commit()
                        }
                    }
                    setKeyboardVisible(false)
                }
                else -> { //custom fragment
                    // A mode with no fragment stops here.
                    val currentFragment = getOrCreateFragment(newMode) ?: return
                    val fragmentTag = "keyboard"
                    // Coming from the soft keyboard, the container was made visible by that mode's
                    // delayed step, so only the keyboard is hidden; from mode 0 it must be shown
                    // here.
                    if (oldMode == 1) { //hide keyboard
                        imm.hideSoftInputFromWindow(keyboardEditText.windowToken, 0)
                    } else { //text not showing
                        setKeyboardVisible(true)
                    }
                    // Replace keeps a single fragment under the "keyboard" tag when moving between
                    // custom modes; add is used when none is attached.
                    val existingFragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                    if (existingFragment != null) {
                        supportFragmentManager.beginTransaction().apply {
                            replace(keyboardContainer.id, currentFragment, fragmentTag)
                            commit()
                        }
                    } else {
                        supportFragmentManager.beginTransaction().apply {
                            add(keyboardContainer.id, currentFragment, fragmentTag)
                            commit()
                        }
                    }
                    onKeyboardModeChanged(newMode)
                }
            }
        }
    }

    fun setKeyboardVisible(value: Boolean) {
        keyboardContainer.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * Heights of zero or less are ignored. In landscape the height is capped at half the shorter
     * display side: on a 1080 by 2340 display a reported 900 px becomes min(540, 900) = 540 px.
     */
    fun setKeyboardHeight(height: Int) {
        if (height > 0) {
            val currentHeight = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(metrics)
                min(minOf(metrics.widthPixels, metrics.heightPixels) / 2, height)
            } else {
                height
            }
            val layoutParams = keyboardContainer.layoutParams
            layoutParams.height = currentHeight
            keyboardContainer.layoutParams = layoutParams
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keyboardHeightInitialized = false
        keyboardHeightProvider = KeyboardHeightProvider(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        keyboardHeightProvider.close()
        keyboardHeightInitialized = false
    }

    override fun onPause() {
        super.onPause()
        keyboardHeightProvider.setKeyboardHeightObserver(null)
        // Only the soft keyboard is closed here. A custom fragment stays in place, and the later
        // setKeyboardMode call in onResume is a no-op for it.
        pendingKeyboardMode = keyboardMode
        if (pendingKeyboardMode == 1) {
            setKeyboardMode(0)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.getParcelable<Bundle?>("keyboardHeightProvider")?.let {
            keyboardHeightProvider.restoreState(it)
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // setKeyboardMode uses these lateinit views, so subclasses must assign them before the
        // first resume.
        if (!::keyboardEditText.isInitialized) {
            throw RuntimeException("KeyboardActivity.keyboardEditText property must be initialized at this point")
        }
        if (!::keyboardContainer.isInitialized) {
            throw RuntimeException("KeyboardActivity.keyboardContainer property must be initialized at this point")
        }
        keyboardHeightProvider.setKeyboardHeightObserver(this)
        if (!keyboardHeightInitialized) {
            keyboardHeightInitialized = true
            val keyboardHeight = app.prefs.keyboardHeight
            setKeyboardHeight(keyboardHeight)
            // Posted so the provider is shown after layout, at 0,0 with a transparent background,
            // and only when its parentView has a window token.
            keyboardEditText.post {
                if (!keyboardHeightProvider.isShowing && keyboardHeightProvider.parentView.windowToken != null) {
                    keyboardHeightProvider.setBackgroundDrawable(ColorDrawable(0))
                    keyboardHeightProvider.showAtLocation(keyboardHeightProvider.parentView, 0, 0, 0)
                }
            }
        }
        // Reopens the mode saved in onPause; resetting to 0 keeps a later resume without a pause
        // from reusing it.
        setKeyboardMode(pendingKeyboardMode)
        pendingKeyboardMode = 0
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("keyboardHeightProvider", keyboardHeightProvider.saveState())
    }

    override fun onStop() {
        super.onStop()
        // If the activity stops with the soft keyboard pending, the container is hidden and the
        // keyboard does not reopen on the next resume.
        if (pendingKeyboardMode == 1) {
            setKeyboardVisible(false)
            pendingKeyboardMode = 0
        }
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        setKeyboardHeight(height)
        // Only positive heights that differ from the stored one are written, so a closed keyboard
        // reporting 0 keeps the last real height.
        if (height > 0 && height != app.prefs.keyboardHeight) {
            app.prefs.keyboardHeight = height
        }
    }

}
