/*
 * Turns one keypad button press into an edit of the activity's password and passes the new string
 * to showPassword.
 */
package app.intruder

import android.view.View
import com.soltetix.messenger.lock.PasswordActivity.PasswordKeypad

class PasswordKeyListener(private val keypad: PasswordKeypad, private val digit: Int?) : View.OnClickListener {

    // A digit appends to the password, -1 removes its last character
    override fun onClick(view: View) {
        if (digit != null && digit >= 0) {
            // For example, password "12" and digit 5 give "125". A null digit, or a negative digit
            // other than -1, does nothing.
            keypad.activity.showPassword(keypad.activity.password + digit)
        } else if (digit != null && digit == -1 && keypad.activity.password.length > 0) {
            keypad.activity.showPassword(keypad.activity.password.substring(0, keypad.activity.password.length - 1))
        }
    }
}
