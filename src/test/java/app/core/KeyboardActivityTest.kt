package app.core

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.soltetix.messenger.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** A chat-like screen: a text field and the panel the keyboard fragments go into. */
class PanelActivity : KeyboardActivity() {
    val stickers = Fragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keyboardEditText = EditText(this)
        keyboardContainer = FrameLayout(this).apply { id = View.generateViewId(); visibility = View.GONE }
        setContentView(LinearLayout(this).apply { addView(keyboardEditText); addView(keyboardContainer) })
    }

    override fun createFragment(position: Int) = if (position == 3) stickers else null
}

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class KeyboardActivityTest {
    @Test
    fun assigningKeyboardModeSwitchesThePanel() {
        val activity = Robolectric.buildActivity(PanelActivity::class.java).setup().get()

        activity.keyboardMode = 3
        ShadowLooper.idleMainLooper()
        assertEquals(3, activity.keyboardMode)
        assertEquals(View.VISIBLE, activity.keyboardContainer.visibility)
        assertSame(activity.stickers, activity.supportFragmentManager.findFragmentByTag("keyboard"))

        activity.keyboardMode = 0
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.keyboardContainer.visibility)
        assertNull(activity.supportFragmentManager.findFragmentByTag("keyboard"))
    }
}
