/*
 * Starts the App and checks that its remote config defaults hold a non-empty category list. It
 * also checks that exactly four notification channels exist, each with its importance.
 */
package com.soltetix.messenger

import android.app.NotificationManager
import app.syvaza.Category
import app.syvaza.CategoryListType
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = App::class)
class AppTest {
    @Test
    fun startReadsTheRemoteConfigDefaultsAndCreatesTheNotificationChannels() {
        val app = App.from(RuntimeEnvironment.getApplication())
        // The category JSON is parsed with Gson through CategoryListType's list type.
        val categories: List<Category> = Gson().fromJson(app.remoteConfig.getString("syvazaCategories"), CategoryListType().type)
        assertTrue(categories.isNotEmpty())
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.associate { it.id to it.importance }
        // The maps must be equal, so an extra or missing channel also fails.
        assertEquals(mapOf("sms" to NotificationManager.IMPORTANCE_HIGH, "reminder" to NotificationManager.IMPORTANCE_DEFAULT,
            "notification" to NotificationManager.IMPORTANCE_HIGH, "persistent" to NotificationManager.IMPORTANCE_LOW), channels)
    }
}
