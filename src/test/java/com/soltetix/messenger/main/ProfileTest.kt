/*
 * Checks three ProfileActivity paths: its switches and the SIM screen writing prefs, the web page
 * opened from the flights row keeping its own host, and the avatar button offering the gallery.
 * Activities are built with Robolectric, and what they start is read from the shadow's started
 * intents.
 */
package com.soltetix.messenger.main

import device.Phone
import android.Manifest
import android.content.Intent
import android.telephony.SubscriptionManager
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import com.sms.mes.hands.R
import com.soltetix.messenger.App
import com.soltetix.messenger.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = Phone.install() as App
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    @Test
    fun profileSwitchesAndTheSimScreenSaveTheirPrefs() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // One click on each row must leave both prefs false and the quick-reply switch unchecked.
        profile.findViewById<View>(ViewIds.layout_quickReply).performClick()
        profile.findViewById<View>(ViewIds.layout_deliveryReport).performClick()
        assertFalse(app.prefs.isQuickReply() || app.prefs.isDeliveryReport())
        assertFalse(profile.findViewById<Switch>(ViewIds.switch_quickReply).isChecked)

        // Two active subscriptions with ids 7 and 9; the second is in slot 1.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setDisplayName("Work").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(9).setDisplayName("Home").setSimSlotIndex(1).buildSubscriptionInfo())
        val sim = Robolectric.buildActivity(SettingsSimActivity::class.java).setup().get()
        // Measure and layout make the RecyclerView create the child rows that getChildAt reads.
        val rows = sim.findViewById<RecyclerView>(ViewIds.recyclerView).apply { measure(0, 0); layout(0, 0, 480, 1000) }
        // Two subscriptions give three rows, and turning on the switch in the second row saves
        // subscription id 9.
        assertEquals(3, rows.adapter!!.itemCount)
        rows.getChildAt(1).findViewById<Switch>(R.id.switch_).performClick()
        assertEquals(9, app.prefs.getSubscriptionId())
    }

    @Test
    fun webPageKeepsItsOwnHostAndHandsOtherLinksOut() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<View>(ViewIds.layout_flights).performClick()
        val opened: Intent = shadowOf(profile).nextStartedActivity
        val web = Robolectric.buildActivity(WebActivity::class.java, opened).setup().get()
        val view = web.findViewById<WebView>(ViewIds.webView)
        // The flights row opens WebActivity, which loads this address into its WebView.
        assertEquals("https://www.kiwi.com/deep?affilid=AFFILIATE_ID", shadowOf(view).lastLoadedUrl)
        val client = shadowOf(view).webViewClient
        // The client keeps a link on the same host inside the WebView and returns false. It takes
        // over a link whose host only contains the same name, returns true and starts an
        // ACTION_VIEW intent for it.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.kiwi.com/en/search"))
        assertEquals(true, client.shouldOverrideUrlLoading(view, "https://notkiwi.com/"))
        val out = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://notkiwi.com/", out.dataString)
    }

    @Test
    fun theAvatarButtonOffersTheGallery() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // The camera button opens a dialog. Its gallery button asks for content with
        // ACTION_GET_CONTENT under request code 3.
        profile.findViewById<View>(ViewIds.button_camera).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_gallery).performClick()
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals(3, pick.requestCode)
    }
}
