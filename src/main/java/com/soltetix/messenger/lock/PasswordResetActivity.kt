package com.soltetix.messenger.lock

import android.os.Bundle
import android.widget.TextView
import app.core.WallpaperActivity
import com.sms.mes.hands.R
import java.text.DateFormat

/**
 * Opened by a reset request: the app stays locked until the reset time set in PrefsStore, then the
 * password is removed and the app opens.
 */
class PasswordResetActivity : WallpaperActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
    }

    override fun onResume() {
        super.onResume()
        checkReset()
    }

    private fun checkReset() {
        val resetTime = app.prefs.getPasswordReset()
        if (resetTime <= System.currentTimeMillis()) {
            app.prefs.setPassword(null)
            app.prefs.setPasswordReset(0)
            finish()
        } else {
            findViewById<TextView>(R.id.textView_text).text = getString(R.string.password_resetWait, DateFormat.getTimeInstance(DateFormat.SHORT).format(resetTime))
            window.decorView.postDelayed({ if (!isFinishing) checkReset() }, resetTime - System.currentTimeMillis())
        }
    }

    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
