/*
 * Drives the lock screen and its settings: a wrong PIN while intruderSelfie is on, the
 * forgotten-password reset, and a numeric PIN set in settings that is then asked for when the app
 * comes back. Each test reads the result from the app's prefs. It follows screen changes by
 * building the next activity from the intent the shadow recorded. The SMS role is granted before
 * each test.
 */
package com.soltetix.messenger.lock

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.intruder.IntruderDetailFragment
import com.sms.mes.hands.R
import com.soltetix.messenger.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PasswordActivityTest {
    /**
     * Read anew on each access so that it yields the application Robolectric made for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun holdSmsRole() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
    }

    /**
     * Finds each key by its button text and clicks the keys in PIN order. Every child of the grid
     * must be a Button and every digit must have a key; otherwise the cast or first() throws.
     */
    private fun type(lock: PasswordActivity, pin: String) {
        val keypad = lock.findViewById<GridLayout>(R.id.gridLayout_keypad)
        val keys = (0 until keypad.childCount).map { keypad.getChildAt(it) as Button }
        pin.forEach { digit -> keys.first { it.text == digit.toString() }.performClick() }
    }


    @Test
    fun wrongPasswordWithSelfieOnRecordsAnIntruderThatIsListedAndDeleted() {
        // A front camera, inline AsyncTasks, a media player that accepts any source, and granted
        // camera and location permissions let the selfie be taken and saved inside the key clicks.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // This last GPS fix is what the intruder record must hold: 48.2, 16.4.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.2; longitude = 16.4 })
        app.prefs.setPassword("1234")
        app.prefs.getPrefs().edit().putBoolean("intruderSelfie", true).apply()

        type(Robolectric.buildActivity(PasswordActivity::class.java).setup().get(), "0000")
        // single() also asserts that exactly one record was stored.
        val record = app.prefs.getIntruderRecords().single()
        assertEquals(48.2, record.latitude, 0.0)
        assertEquals(16.4, record.longitude, 0.0)
        // The photo's file name comes from the record's time, which ties the file to the record
        // that is deleted later.
        val photo = File(app.filesDir, "intruder${record.time}.jpeg")
        assertTrue(photo.exists())

        val intrudersController = Robolectric.buildActivity(IntruderActivity::class.java).setup()
        val intruders = intrudersController.get()
        // Idling attaches the pager's fragments before the close button is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, intruders.findViewById<ViewPager>(R.id.viewPager).adapter?.count)
        intruders.supportFragmentManager.fragments.filterIsInstance<IntruderDetailFragment>().single().requireView().findViewById<ImageButton>(R.id.button_close).performClick()
        assertTrue(app.prefs.getIntruderRecords().isEmpty())
        assertFalse(photo.exists())
        assertTrue(intruders.isFinishing)
        intrudersController.pause().stop().destroy()
    }

    @Test
    fun forgottenPasswordIsRemovedTenMinutesAfterTheResetRequest() {
        app.prefs.setPassword("1234")
        val lock = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()
        lock.findViewById<Button>(R.id.button_forgot).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The reset screen is built from the intent the lock started after the dialog's positive
        // button was clicked.
        val reset = Robolectric.buildActivity(PasswordResetActivity::class.java, shadowOf(lock).nextStartedActivity).setup().get()
        // The request stores a due time more than nine minutes ahead, and the password stays in
        // place until then.
        assertTrue(app.prefs.getPasswordReset() > System.currentTimeMillis() + 9 * 60 * 1000L)
        assertEquals("1234", app.prefs.password)
        assertFalse(reset.isFinishing)
        // Ten minutes pass: the reset screen's check comes due.
        app.prefs.setPasswordReset(System.currentTimeMillis() - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertNull(app.prefs.password)
        assertTrue(reset.isFinishing)
    }

    @Test
    fun numericPasswordSetInSettingsIsAskedForOnReturnToTheForeground() {
        val settingsController = Robolectric.buildActivity(SettingsLockActivity::class.java).setup()
        val settings = settingsController.get()
        // Turning the switch on asks for a PIN with startActivityForResult. The test builds that
        // PasswordActivity itself and hands its result code and intent back to settings.
        settings.findViewById<Switch>(R.id.switch_numeric).performClick()
        val request = shadowOf(settings).nextStartedActivityForResult
        val setController = Robolectric.buildActivity(PasswordActivity::class.java, request.intent).setup()
        type(setController.get(), "1234")
        shadowOf(settings).receiveResult(request.intent, shadowOf(setController.get()).resultCode, shadowOf(setController.get()).resultIntent)
        assertEquals("1234", app.prefs.password)
        assertTrue(settings.findViewById<Switch>(R.id.switch_numeric).isChecked)

        // The app goes to the background and comes back: the lock opens over it.
        setController.pause().stop().destroy()
        settingsController.pause().stop()
        // Two seconds pass on the main looper while settings is stopped; restart then brings it
        // back and starts PasswordActivity over it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        settingsController.restart()
        val lockIntent = shadowOf(settings).nextStartedActivity
        assertEquals(PasswordActivity::class.java.name, lockIntent.component?.className)

        val lock = Robolectric.buildActivity(PasswordActivity::class.java, lockIntent).setup().get()
        // A wrong PIN leaves the lock open, and only the stored PIN finishes it.
        type(lock, "4321")
        assertFalse(lock.isFinishing)
        type(lock, "1234")
        assertTrue(lock.isFinishing)
    }
}
