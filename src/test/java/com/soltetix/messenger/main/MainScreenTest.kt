/*
 * Starts MainActivity as the default SMS app with all of its permissions, then checks its tabs and
 * banners: the chat list, contact search, the Syvaza and ZalviNia tabs, the sale on the second
 * launch, the update banner and muted threads. Data goes in through the Provider's thread Uris or
 * the contacts table. The tests read visible RecyclerView rows or the intents the activity starts.
 * AsyncTasks run inline, and other background work is awaited with MessagingStores.waitFor.
 */
package com.soltetix.messenger.main

import device.Phone
import android.app.role.RoleManager
import android.content.ContentUris
import android.content.ContentValues
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.core.ViewIds
import app.syvaza.SyvazaFragment
import app.zalvinia.ZalviNiaFragment
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.sms.mes.hands.R
import com.soltetix.messenger.App
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.premium.PremiumSaleActivity
import com.soltetix.messenger.syvaza.SyvazaActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

/** The main screen and its tabs, started as the app starts them once it is the default SMS app. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = Phone.install() as App
        shadowOf(app).grantPermissions(*app.allPermissions.toTypedArray())
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        // Each AsyncTask runs at once on the calling thread, so loads the tabs queue finish inside
        // setup or a click.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /**
     * Switching the page and then idling lets that page's fragment attach before the test looks
     * for its views.
     */
    private fun start(page: Int = 0): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ViewPager>(ViewIds.viewPager).currentItem = page
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    private fun list(main: MainActivity, page: Int) =
        (main.findViewById<ViewPager>(ViewIds.viewPager).adapter as MainActivity.PagerAdapter).getFragment(page)!!.requireView().findViewById<RecyclerView>(ViewIds.recyclerView)

    /** The row whose text views show the given text. */
    private fun row(list: RecyclerView, text: String): View {
        // A RecyclerView creates child rows only after measure and layout, so each poll lays the
        // list out in 480 by 2000 before searching. Rows loaded later on other threads appear on a
        // later poll.
        MessagingStores.waitFor { list.measure(0, 0); list.layout(0, 0, 480, 2000); (0 until list.childCount).any { hasText(list.getChildAt(it), text) } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { hasText(it, text) }
    }

    /**
     * Depth-first search: a TextView matches on its exact text, and a ViewGroup matches if any
     * descendant does.
     */
    private fun hasText(v: View, text: String): Boolean = v is TextView && v.text.toString() == text ||
        v is android.view.ViewGroup && (0 until v.childCount).any { hasText(v.getChildAt(it), text) }

    @Test
    fun chatListShowsAThreadAndATapOpensItsChat() {
        val threadId = Provider.getThreadIdForNumber(app, "+15550001111")
        app.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), ContentValues().apply {
            put("address", "+15550001111"); put("body", "See you at noon"); put("date", System.currentTimeMillis()); put("transport_type", 0); put("type", 1); put("read", 0)
        })
        val main = start(0)
        row(list(main, 0), "See you at noon").performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(app.chatActivityClass.name, chat.component!!.className)
        // The chat intent carries the number as an smsto: Uri and the thread id as a long extra,
        // which reads 0 if missing.
        assertEquals("smsto:+15550001111", chat.dataString)
        assertEquals(threadId, chat.getLongExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", 0))
    }

    @Test
    fun contactSearchFiltersAndATapOpensTheChat() {
        listOf("Anna Smith" to "+15550002222", "Bob Jones" to "+15550003333").forEach { (name, number) ->
            app.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply { put("display_name", name); put("data1", number) })
        }
        val main = start(1)
        val list = list(main, 1)
        // Waiting for Bob's row first makes sure the unfiltered list has loaded before the search
        // text is set.
        row(list, "Bob Jones")
        list.findViewById<EditText>(R.id.editText_search).setText("ann")
        // The filtered list must settle at 2 adapter items before Anna's row is tapped.
        MessagingStores.waitFor { list.adapter!!.itemCount == 2 }
        row(list, "Anna Smith").findViewById<View>(R.id.layout_content).performClick()
        val chats = mutableListOf<String?>()
        // The chat may start on a later looper pass, so each poll moves every started intent into
        // chats and stops once Anna's smsto Uri is among them.
        MessagingStores.waitFor { chats += generateSequence { shadowOf(main).nextStartedActivity }.map { it.dataString }; "smsto:+15550002222" in chats }
    }

    @Test
    fun gamesTabListsTheDefaultCategoriesAndOpensOne() {
        // The page index is looked up from the app's fragment list, so reordering the tabs does
        // not break the test.
        val page = app.fragments.indexOfFirst { it is SyvazaFragment }
        val main = start(page)
        val list = list(main, page)
        row(list, "Puzzle").findViewById<Button>(R.id.button).performClick()
        // The games list has 4 items. Puzzle's button starts SyvazaActivity with the category's
        // address in the WebActivity URL extra.
        assertEquals(4, list.adapter!!.itemCount)
        val game = shadowOf(main).nextStartedActivity
        assertEquals(SyvazaActivity::class.java.name, game.component!!.className)
        assertEquals("https://www.syvaza.com/category/puzzle", game.getStringExtra("com.soltetix.messenger.WebActivity.EXTRA_URL"))
    }

    @Test
    fun nearbyTabSearchesThenFails() {
        val page = app.fragments.indexOfFirst { it is ZalviNiaFragment }
        val main = start(page)
        val tab = (main.findViewById<ViewPager>(ViewIds.viewPager).adapter as MainActivity.PagerAdapter).getFragment(page)!!.requireView()
        // The button hides when the search starts. After 16 seconds of looper time the tab shows
        // the failed title and an OK button.
        tab.findViewById<Button>(ViewIds.button).performClick()
        assertEquals(View.GONE, tab.findViewById<Button>(ViewIds.button).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(main.getString(R.string.zalvinia_failedTitle), tab.findViewById<TextView>(ViewIds.textView_title).text)
        assertEquals(main.getString(R.string.app_ok), tab.findViewById<Button>(ViewIds.button).text)
    }

    @Test
    fun theSecondLaunchOffersTheSale() {
        // Takes every activity started so far from the application's shadow and returns their
        // class names, so each call sees only starts since the previous call.
        val started = { generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList() }
        start().finish()
        assertFalse(PremiumSaleActivity::class.java.name in started())
        start()
        assertTrue(PremiumSaleActivity::class.java.name in started())
    }


    @Test
    fun updateBannerShowsWhenPlayReportsAnUpdate() {
        val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).create()
        val fake = FakeAppUpdateManager(app).apply { setUpdateAvailable(2) }
        // The fake is set by reflection between create and start, so the update check that follows
        // uses it and reports version code 2 as available.
        MainActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }.set(controller.get(), fake)
        val main = controller.start().resume().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(ViewIds.layout_update).visibility)
        assertEquals(main.getString(R.string.app_update_text), main.findViewById<TextView>(ViewIds.textView_update).text)
        main.findViewById<Button>(ViewIds.button_update).performClick()
        // The banner's button opens the immediate update flow on the fake.
        assertEquals(true, fake.isImmediateFlowVisible)
    }

    @Test
    fun withoutPlayTheBannerAsksToBecomeTheDefaultSmsApp() {
        // With the SMS role removed and no real Play Store, the banner asks to become the default
        // SMS app and names the app.
        shadowOf(app.getSystemService(RoleManager::class.java)).removeHeldRole(RoleManager.ROLE_SMS)
        val main = start()
        // Play Core's query fails on its own thread when there is no Play Store.
        MessagingStores.waitFor { main.findViewById<View>(ViewIds.layout_update).visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.defaultSmsApp_text, main.getString(R.string.app_name)), main.findViewById<TextView>(ViewIds.textView_update).text)
        main.findViewById<Button>(ViewIds.button_update).performClick()
        // The banner's button starts a request for result with request code 1.
        assertEquals(1, shadowOf(main).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun aMutedThreadIsMarkedInTheList() {
        // Muting is a boolean pref keyed by chatMuted followed by the number. The row of that
        // number's thread must show the mute text in its status view.
        app.prefs.getPrefs().edit().putBoolean("chatMuted+15550004444", true).apply()
        app.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, Provider.getThreadIdForNumber(app, "+15550004444")), ContentValues().apply {
            put("address", "+15550004444"); put("body", "Quiet please"); put("date", System.currentTimeMillis()); put("transport_type", 0); put("type", 1)
        })
        row(list(start(0), 0), "Quiet please").findViewById<TextView>(R.id.textView_status).let {
            assertEquals(View.VISIBLE, it.visibility)
            assertEquals(app.getString(R.string.main_messageMute), it.text)
        }
    }

    @Test
    fun aContactTappedOnceOpensItsChatOnceEvenAfterComingBack() {
        app.contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContentValues().apply { put("display_name", "Anna Smith"); put("data1", "+15550002222") })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<ViewPager>(ViewIds.viewPager).currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        row(list(main, 1), "Anna Smith").findViewById<View>(R.id.layout_content).performClick()
        val chats = mutableListOf<String?>()
        // Moves newly started intents into chats and counts Anna's chat among all of them, so the
        // count includes every earlier opening.
        val opened = { chats += generateSequence { shadowOf(app).nextStartedActivity }.map { it.dataString }; chats.count { it == "smsto:+15550002222" } }
        MessagingStores.waitFor { opened() == 1 }

        // While the chat is shown the phone's contacts change (the phone tells every observer below its
        // authority; Robolectric reaches only those of the very URI), then the list comes back.
        controller.pause().stop()
        app.contentResolver.notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null)
        controller.restart().start().resume()
        // Ten looper passes 50 ms apart give any reload caused by the change time to finish before
        // the test checks that no second chat was opened.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals(1, opened())
    }
}
