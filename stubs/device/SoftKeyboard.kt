// Stand-in for the phone's on-screen keyboard under Robolectric (whose InputMethodManager never
// answers a request's ResultReceiver): each show or hide request is answered as a keyboard does,
// RESULT_SHOWN or RESULT_HIDDEN. The run driver installs it (@Config shadows).
package device

import android.os.IBinder
import android.os.ResultReceiver
import android.view.View
import android.view.inputmethod.InputMethodManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

@Implements(InputMethodManager::class)
class SoftKeyboard : ShadowInputMethodManager() {
    @Implementation
    override fun showSoftInput(view: View?, flags: Int, resultReceiver: ResultReceiver?): Boolean =
        super.showSoftInput(view, flags, resultReceiver).also { resultReceiver?.send(InputMethodManager.RESULT_SHOWN, null) }

    @Implementation
    override fun hideSoftInputFromWindow(windowToken: IBinder?, flags: Int, resultReceiver: ResultReceiver?): Boolean =
        super.hideSoftInputFromWindow(windowToken, flags, resultReceiver).also { resultReceiver?.send(InputMethodManager.RESULT_HIDDEN, null) }
}
