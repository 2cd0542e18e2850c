/*
 * Starts a password reset. It stores a deadline, closes the dialog and the lock screen, then opens
 * the reset screen.
 */
package app.intruder

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.soltetix.messenger.lock.PasswordActivity
import com.soltetix.messenger.lock.PasswordResetActivity

class ResetPasswordListener(private val activity: PasswordActivity, private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        // The deadline is the current time plus 600,000 ms, which is ten minutes ahead.
        activity.app.prefs.setPasswordReset(System.currentTimeMillis() + 10 * 60 * 1000L)
        dialog.dismiss()
        activity.finish()
        activity.startActivity(Intent(activity, PasswordResetActivity::class.java))
    }
}
