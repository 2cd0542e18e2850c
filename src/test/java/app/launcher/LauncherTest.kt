/*
 * Tests the launcher's share flow, stats screen and app switches against two fake apps. setUp
 * installs two packages in the shadow package manager and registers them in appInfos, the
 * launcher's list of share targets. openPicker opens the share chat with some text, waits for its
 * loaders and taps share. It then returns the app picker dialog.
 */
package app.launcher

import device.Phone
import com.soltetix.messenger.App
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sms.mes.hands.R
import com.soltetix.messenger.db.MessagingStores
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = LauncherApp::class)
class LauncherTest {
    private lateinit var app: LauncherApp

    @Before
    fun setUp() {
        Phone.install()
        // appInfos is cleared first so only the two packages below are targets.
        app = LauncherApp.from(RuntimeEnvironment.getApplication())
        // The share targets: other apps installed on the device, known to the launcher.
        app.appInfos.clear()
        listOf("com.example.chat", "com.example.mail").forEach { name ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; this.name = name }
            })
            app.appInfos[name] = app.packageManager.getApplicationInfo(name, 0)
        }
    }

    /**
     * The raw 1000 passed to measure is a MeasureSpec with mode bits 0 (UNSPECIFIED) and size
     * 1000. Layout then places rows in a 1000x1000 box so view holders exist.
     */
    private fun list(view: RecyclerView) = view.apply { measure(1000, 1000); layout(0, 0, 1000, 1000) }

    private fun openPicker(): AppPickerDialog {
        val chat = Robolectric.buildActivity(ShareChatActivity::class.java,
            Intent(app, ShareChatActivity::class.java).setData(Uri.parse("smsto:5551234"))).setup().get()
        chat.findViewById<EditText>(R.id.editText_message).setText("see you")
        // The share button is tapped only after the loaders finish, so it acts on a loaded chat.
        MessagingStores.waitFor { !androidx.loader.app.LoaderManager.getInstance(chat).hasRunningLoaders() }
        chat.findViewById<android.view.View>(R.id.button_share).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AppPickerDialog
    }

    @Test
    fun aMessageSharedToAChosenAppIsSentAndCounted() {
        val picker = openPicker()
        // Position 1 is com.example.mail, the second app registered in setUp.
        list(picker.findViewById(R.id.recyclerView_apps)).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.example.mail", sent.`package`)
        assertEquals("see you", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The query picks stats of type 2. The chosen app must have exactly one sent message
        // counted under its package.
        app.contentResolver.query(StatsProvider.statsUri, null, "type=2", null, null)!!.use {
            it.moveToFirst()
            assertEquals("com.example.mail", it.getString(it.getColumnIndex("creator")))
            assertEquals(1, it.getInt(it.getColumnIndex("_count")))
        }
    }

    @Test
    fun theStatsScreenShowsTheCountsPerApp() {
        // LastClearStats is set to 0 before the three inserts.
        app.getSharedPreferences("launcher", 0).edit().putLong("LastClearStats", 0).apply()
        val thread = android.content.ContentUris.withAppendedId(com.soltetix.messenger.db.Provider.threadUri, 1)
        // Three messages with transport_type 2 are inserted: two from chat and one from mail.
        listOf("com.example.chat", "com.example.mail", "com.example.chat").forEach { creator ->
            app.contentResolver.insert(thread, android.content.ContentValues().apply { put("transport_type", 2); put("creator", creator) })
        }
        val stats = Robolectric.buildActivity(LauncherStatsActivity::class.java).setup().get()
        val rows = stats.findViewById<RecyclerView>(R.id.recyclerView_stats)
        // One row per creator, so two rows mean all three messages are grouped.
        MessagingStores.waitFor { rows.adapter!!.itemCount == 2 }

        assertEquals("3", stats.findViewById<TextView>(R.id.textView_total).text.toString())
        val counts = (0..1).map { list(rows).findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textView_count).text.toString() }
        // The row for chat, with 2 messages, comes before mail's with 1.
        assertEquals(listOf("2", "1"), counts)
    }

    @Test
    fun anAppSwitchedOffIsLeftOutOfThePicker() {
        val apps = Robolectric.buildActivity(AppListActivity::class.java).setup().get()
        val rows = list(apps.findViewById(R.id.recyclerView))
        // Row 0's switch turns com.example.chat off.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Switch>(R.id.switch_).performClick()
        // The row recycled for the other app leaves this app's flag as it is.
        @Suppress("UNCHECKED_CAST")
        (rows.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(rows.findViewHolderForAdapterPosition(0)!!, 1)

        assertEquals(false, app.isAppActive("com.example.chat"))
        // With chat off, the picker offers only mail.
        assertEquals(1, openPicker().adapter.itemCount)
    }
}
