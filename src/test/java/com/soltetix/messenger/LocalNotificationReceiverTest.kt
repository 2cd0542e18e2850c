/*
 * Checks the local notification alarm set at first start and the boot receiver. The alarm whose
 * intent carries id 11 must fire about an hour after start. Broadcasting its intent must post
 * notification 13 on the reminder channel, and tapping it opens SplashActivity. A boot broadcast
 * must start DelayedSendService.
 */
package com.soltetix.messenger

import device.Phone
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.soltetix.messenger.db.MessagingStores
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalNotificationReceiverTest {
    @Test
    fun theSaleOfferScheduledAtTheFirstStartIsPostedAndOpensTheApp() {
        val app = Phone.install() as App
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == 11 }
        // The trigger must fall 3,500,000 to 3,600,000 ms ahead: one hour, with up to 100 s
        // elapsed since start.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 3_500_000..3_600_000)

        // The alarm's saved intent is broadcast directly instead of waiting for the alarm to go
        // off.
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(null, 13)
        assertEquals("reminder", posted.channelId)
        assertEquals(SplashActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun bootRestartsTheScheduledSending() {
        val app = Phone.install() as App
        // The broadcast names BootReceiver explicitly, so it reaches that receiver alone.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(app, App.Companion.BootReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(MessagingStores.startedService(DelayedSendService::class.java))
    }
}
