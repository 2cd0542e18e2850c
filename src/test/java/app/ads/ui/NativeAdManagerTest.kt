/*
 * Checks that the contact list asks for native ads only when premium has run out. The test fills a
 * contacts provider with three phone rows, then opens the list twice: once with premium an hour
 * ahead of now and once with it just past. Each opening is counted by the helper from log lines
 * under one tag. Robolectric keeps those lines for the whole test, so the second count includes
 * the first.
 */
package app.ads.ui

import android.Manifest
import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messenger.App
import com.soltetix.messenger.main.ContactListFragment
import com.sms.mes.hands.R
import device.ContactsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeAdManagerTest {
    private val app = RuntimeEnvironment.getApplication() as App

    /** Shows the contacts list and returns how many ad batches were asked for so far. */
    private fun adRequestsOfContactList(): Int {
        // A bare AppCompatActivity hosts the fragment, so nothing but the contact list can write
        // ad log lines.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = ContactListFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Robolectric does not lay out views by itself, so each pass measures and lays out the
        // list at 480x2000 px. Background loading gets 20 ms between passes, up to 200 passes
        // (about 4 s). The loop stops once the list holds at least as many items as the three
        // contacts inserted.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 2000)
            if (list.adapter!!.itemCount >= 3) break
            Thread.sleep(20)
        }
        return ShadowLog.getLogsForTag("xxxNativeAdManager.loadAds").size
    }

    @Test
    fun theContactListRequestsNativeAdsOnlyOncePremiumHasExpired() {
        // The provider is registered under the contacts authority, so the inserts below and the
        // fragment's reads reach ContactsStore.
        Robolectric.setupContentProvider(ContactsStore::class.java, "com.android.contacts")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // "display_name" and "data1" are the raw column names behind Phone.DISPLAY_NAME and
        // Phone.NUMBER. Index i gives the numbers +15550000000 to +15550000002.
        listOf("Ann", "Bob", "Cid").forEachIndexed { i, name ->
            app.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply { put("display_name", name); put("data1", "+1555000000$i") })
        }
        app.prefs.premiumExpires = System.currentTimeMillis() + 3600_000
        assertEquals(0, adRequestsOfContactList())

        app.prefs.premiumExpires = System.currentTimeMillis() - 1
        // With the first call logging 0 requests, a total of 1 means the expired-premium list
        // asked exactly once.
        assertEquals(1, adRequestsOfContactList())
    }
}
