// Stands in for Crashlytics (com.crashlytics.android), which no registry serves: log lines and
// caught exceptions go to logcat instead of the crash-report service.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {
    companion object {
        @JvmStatic
        fun log(msg: String) {
            Log.i("Crashlytics", msg)
        }

        @JvmStatic
        fun logException(throwable: Throwable) {
            Log.w("Crashlytics", "non-fatal", throwable)
        }
    }
}
