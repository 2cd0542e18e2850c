/*
 * Checks where the launch path leads: a SplashActivity is built, next() advances the main looper
 * until the splash starts another activity, and the test compares that activity's component with
 * the expected class. Tests that call grant() before building the splash expect the main activity
 * at once. The test that grants nothing expects DefaultSmsAppActivity first, grants while that
 * screen is open, and hands the screen's result back to the splash.
 */
package com.soltetix.messenger

import device.Phone
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.os.Looper
import app.core.ViewIds
import com.soltetix.messenger.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start from the launcher: splash, the default-SMS screen when needed, then the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A field initializer, so each test gets its own install, because JUnit builds a new StartTest
     * instance for every test method.
     */
    private val app = Phone.install() as App

    private fun grant() {
        // the role first: the default SMS app also needs the phone permission
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // Grants every permission the app lists, spread into the vararg.
        shadowOf(app).grantPermissions(*app.allPermissions.toTypedArray())
    }

    /** Lets the splash's ad timeout and cache load (on worker threads) run out, then returns what it started. */
    private fun next(activity: Activity): Intent? {
        // Runs at most 60 rounds of 200 ms of looper time, about 12 s in all. Each round also
        // sleeps 20 ms of real time so worker threads can finish. Returns null if nothing was
        // started.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            (shadowOf(activity).nextStartedActivityForResult?.intent ?: shadowOf(activity).nextStartedActivity)?.let {
                // Clearing matters when next() is called twice on one splash, because the second
                // call must see only the later start.
                shadowOf(activity).clearNextStartedActivities()
                return it
            }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun defaultAppWithPermissionsGoesStraightToTheMainScreen() {
        grant()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        val main = next(splash)!!
        assertEquals(app.mainActivityClass.name, main.component?.className)
        assertTrue(MainActivity::class.java.isAssignableFrom(Class.forName(main.component!!.className)))
    }

    @Test
    fun otherwiseTheDefaultSmsScreenComesFirstAndGrantingLeadsOn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val prompt = next(splash.get())!!
        assertEquals(DefaultSmsAppActivity::class.java.name, prompt.component?.className)

        val screen = Robolectric.buildActivity(DefaultSmsAppActivity::class.java, prompt).setup().get()
        // Granted after the screen is built and before OK is clicked, so the screen first appears
        // while neither the role nor the permissions are held.
        grant()
        screen.findViewById<android.view.View>(ViewIds.button_ok).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)

        // Hands the OK result back to the splash through the same intent it started, as the system
        // would.
        shadowOf(splash.get()).receiveResult(prompt, Activity.RESULT_OK, null)
        assertEquals(app.mainActivityClass.name, next(splash.get())?.component?.className)
    }

    @Test
    fun aSplashRecreatedWithSavedStateStillLeadsToTheMainScreen() {
        grant()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().recreate().get()
        assertEquals(app.mainActivityClass.name, next(splash)?.component?.className)
    }
}
