package com.soltetix.messenger.lock

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core.WallpaperActivity
import app.intruder.CameraInitTask
import app.intruder.IntruderRecord
import app.intruder.PasswordKeyListener
import app.intruder.ResetPasswordListener
import com.sms.mes.hands.R
import com.soltetix.messenger.App
import java.io.File

/**
 * Lock screen. With EXTRA_MODE (0 numeric, 1 emoji) it sets a new password and returns it;
 * without, it asks for the stored one and stays until the right one is typed.
 */
class PasswordActivity : WallpaperActivity() {
    companion object LAUNCHER {
        const val EXTRA_MODE = "com.soltetix.messenger.EXTRA_MODE"
        const val EXTRA_PASSWORD = "com.soltetix.messenger.EXTRA_PASSWORD"
        const val PASSWORD_LENGTH = 4

        /** Locks the app over the given activity when a password is set, never over the lock itself. */
        fun start(activity: Activity) {
            if (activity is PasswordActivity || activity is PasswordResetActivity) return
            val prefs = (activity.application as App).prefs
            if (prefs.password == null) return
            // While a reset is pending the app waits on the reset screen instead.
            val screen = if (prefs.getPasswordReset() != 0L) PasswordResetActivity::class.java else PasswordActivity::class.java
            activity.startActivity(Intent(activity, screen))
        }
    }

    var camera: Camera? = null
    var password = ""
    var mode = 0
    private var setting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)

        setting = intent.hasExtra(EXTRA_MODE)
        mode = if (setting) intent.getIntExtra(EXTRA_MODE, 0) else if (app.prefs.isPasswordEmoji()) 1 else 0
        findViewById<TextView>(R.id.textView_title).setText(if (setting) R.string.password_new else R.string.password_enter)
        PasswordKeypad(this)
        findViewById<Button>(R.id.button_forgot).visibility = if (setting) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.button_forgot).setOnClickListener { showResetDialog() }
    }

    override fun onResume() {
        super.onResume()
        if (!setting && app.prefs.isIntruderSelfie())
            CameraInitTask(this).execute()
    }

    override fun onPause() {
        camera?.release()
        camera = null
        super.onPause()
    }

    override fun onBackPressed() {
        // The lock is left only with the right password; back sends the app away instead.
        if (setting) super.onBackPressed() else moveTaskToBack(true)
    }

    fun showPassword(value: String) {
        password = value
        findViewById<TextView>(R.id.textView_password).text = "●".repeat(value.length)
        if (value.length < PASSWORD_LENGTH) return

        if (setting) {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_PASSWORD, value).putExtra(EXTRA_MODE, mode))
            finish()
        } else if (value == app.prefs.password) {
            finish()
        } else {
            password = ""
            findViewById<TextView>(R.id.textView_password).text = ""
            findViewById<TextView>(R.id.textView_title).setText(R.string.password_wrong)
            if (app.prefs.isIntruderSelfie())
                takeIntruderSelfie()
        }
    }

    private fun takeIntruderSelfie() {
        val time = System.currentTimeMillis()
        camera?.takePicture(null, null) { data, camera ->
            File(filesDir, "intruder$time.jpeg").writeBytes(data)
            val location = lastLocation()
            app.prefs.setIntruderRecords(app.prefs.getIntruderRecords() + IntruderRecord(time, location?.latitude ?: 0.0, location?.longitude ?: 0.0))
            camera?.startPreview()
        }
    }

    @SuppressLint("MissingPermission")
    private fun lastLocation(): Location? {
        if (!IntruderSelfieDialog.hasPermissions(this, false)) return null
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    private fun showResetDialog() {
        val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.password_forgot)
                .setMessage(R.string.password_resetText)
                .setPositiveButton(R.string.password_reset, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ResetPasswordListener(this, dialog))
    }

    /** Digits 1-9, a blank key, 0 and delete (-1); mode 1 shows an emoji on each digit. */
    class PasswordKeypad(val activity: PasswordActivity) {
        init {
            val emoji = activity.resources.getStringArray(R.array.password_emoji)
            val grid = activity.findViewById<GridLayout>(R.id.gridLayout_keypad)
            for (digit in listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, null, 0, -1)) {
                grid.addView(Button(activity).apply {
                    text = when {
                        digit == null -> ""
                        digit < 0 -> "⌫"
                        activity.mode == 1 -> emoji[digit]
                        else -> digit.toString()
                    }
                    setOnClickListener(PasswordKeyListener(this@PasswordKeypad, digit))
                }, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply { width = 0 })
            }
        }
    }
}
