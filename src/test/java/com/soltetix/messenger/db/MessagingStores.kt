package com.soltetix.messenger.db

import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers for the messaging tests (the phone itself is set up by device.Phone in stubs/device). */
object MessagingStores {
    /** The next started service of this class (the app starts others too), or null. */
    fun startedService(cls: Class<*>): Intent? =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.firstOrNull { it.component?.className == cls.name }

    /** Runs the main looper until the condition holds (work of services and tasks runs on other threads). */
    fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }
}
