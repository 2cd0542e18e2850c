/*
 * Drives AchievementReceiver with sent and received broadcasts and checks the gamification
 * counters, the pending levels and, with the app in the foreground, the unlock screen.
 */
package app.achievement

import android.content.Intent
import android.os.Looper
import com.soltetix.messenger.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AchievementReceiverTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val prefs = app.gamification.prefs

    @Before
    fun reset() {
        // isDisplaying is shared across receivers and tests, so each test starts with it false.
        AchievementReceiver.isDisplaying = false
    }

    // What AchievementManager's LocalBroadcastManager registration hands the receiver
    private fun broadcast(action: String, times: Int) {
        repeat(times) { AchievementReceiver().onReceive(app, Intent("com.soltetix.messenger.$action")) }
        // Runs the work the receiver posted to the main looper before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sentAndReceivedMessagesRaiseTheCountsAndUnlockAnAchievementWithItsScreen() {
        broadcast("ACTION_SMS_SENT", 3)
        broadcast("ACTION_SMS_RECEIVED", 9)
        // Received messages leave OVERALL at the 3 sends; only POPULAR counts them.
        assertEquals(3, prefs.getProgress(Achievement.AchievementType.OVERALL))
        assertEquals(3, prefs.getProgress(Achievement.AchievementType.COWBOY))
        assertEquals(9, prefs.getProgress(Achievement.AchievementType.POPULAR))
        assertEquals(listOf(Level.BABY.name), prefs.getPendingAchievements())
        prefs.setPendingAchievements(emptyList())

        // With the app in the foreground, the tenth received message is expected to open the
        // POPULAR unlock screen and leave nothing pending.
        app.foregroundCount = 1
        broadcast("ACTION_SMS_RECEIVED", 1)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(AchievementUnlockedActivity::class.java.name, started.component!!.className)
        assertEquals("POPULAR", started.getStringExtra("com.soltetix.messenger.EXTRA_ACHIEVEMENT"))
        assertTrue(AchievementReceiver.isDisplaying)
        assertTrue(prefs.getPendingAchievements().isEmpty())
    }
}
