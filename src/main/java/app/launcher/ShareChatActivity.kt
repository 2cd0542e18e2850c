/*
 * A chat screen that sends the typed message through another installed app instead of as SMS. A
 * cursor loader reads stats rows and builds shareApps from them. The share button opens
 * AppPickerDialog with that list. After the user picks an app, the message goes out through a send
 * intent. A row is then inserted into the thread with the chosen package as creator, and the text
 * box is cleared.
 */
package app.launcher

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.os.Bundle
import android.provider.Telephony
import android.text.Editable
import android.view.View
import android.widget.ImageButton
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import app.core.ViewIds
import com.google.android.material.snackbar.Snackbar
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.ImeEditText

class ShareChatActivity : ChatActivity() {

    companion object {

        /**
         * In the first branch, the chat address becomes a jid by dropping a leading plus and
         * adding a fixed suffix. For example, "+15551234" becomes "15551234" followed by the
         * suffix. An empty address makes jid[0] throw.
         */
        fun createShareIntent(activity: ShareChatActivity, packageName: String, message: String): Intent {
            return when (packageName) {
                "com.whatsapp" -> {
                    var jid = activity.address()
                    if (jid[0] == '+') {
                        jid = jid.substring(1)
                    }
                    jid += "@s.whatsapp.net"
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, message)
                        .putExtra("jid", jid)
                        .setPackage(packageName)
                }
                else -> {
                    // Every other package gets a plain-text send intent that is limited to that
                    // package.
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .setPackage(packageName)
                        .putExtra(Intent.EXTRA_TEXT, message)
                }
            }
        }
    }

    private val shareApps = ArrayList<ApplicationInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loader id 10 is handled in onCreateLoader and onLoadFinished. Other ids are passed on to
        // ChatActivity.
        LoaderManager.getInstance(this).initLoader(10, null, this)
    }

    override fun showSharePicker() {
        setKeyboardMode(0)

        // The list is copied, so a later reload of shareApps does not change the list in a dialog
        // that is already open.
        val dialog = AppPickerDialog(this, shareApps.toList(), iconTint)
        dialog.setOnDismissListener {
            val selectedPackageName = dialog.selectedPackage
            // Null means the dialog closed through the background or the share button, so nothing
            // is sent.
            if (selectedPackageName != null) {
                val message = findViewById<ImeEditText>(ViewIds.editText_message).text.toString()
                try {
                    val shareIntent = createShareIntent(this, selectedPackageName, message)
                    // If no activity can handle the intent, startActivity throws. The catch then
                    // shows the snackbar and skips both the insert and the clearing of the text.
                    startActivity(shareIntent)

                    pendingId = -1
                    val values = ContentValues(3)
                    values.put(Telephony.TextBasedSmsColumns.ADDRESS, address())
                    values.put(Telephony.TextBasedSmsColumns.BODY, message)
                    values.put("transport_type", 2)
                    values.put("creator", selectedPackageName)
                    // The row stores the chosen package in the creator column, which is the column
                    // the stats loader reads.
                    contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), values)

                    // The text is cleared only after a successful send, so after a failure the
                    // text stays in the box.
                    findViewById<ImeEditText>(ViewIds.editText_message).setText("")
                    App.logAnalyticsEvent(this, App.AnalyticsEvent.LauncherSmsSent, "app", selectedPackageName)
                } catch (e: Exception) {
                    Snackbar.make(findViewById<ImeEditText>(ViewIds.editText_message), "Failed to send message to $selectedPackageName", Snackbar.LENGTH_LONG).show()
                }
            }
        }
        dialog.show()
    }

    override fun afterTextChanged(editable: Editable) {
        super.afterTextChanged(editable)
        // The share button is shown only while the message is non-empty.
        findViewById<ImageButton>(ViewIds.button_share).visibility = if (editable.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return when (id) {
            // The selection excludes rows whose creator is this app, so only other apps come from
            // the stats.
            10 -> CursorLoader(this, StatsProvider.statsUri, null, "creator<>?",
                arrayOf(packageName), null)
            else -> super.onCreateLoader(id, args)
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        when (loader.id) {
            10 -> {
                shareApps.clear()
                val app = LauncherApp.from(this)
                // Stats order comes first. Creators that are unknown or switched off are skipped. A
                // redelivered cursor is read again from its start.
                data?.moveToPosition(-1)
                while (data != null && data.moveToNext()) {
                    // A creator that is not in appInfos gives null and is skipped by the check
                    // below.
                    val info = app.appInfos[data.getString(data.getColumnIndex("creator"))]
                    if ((info != null) && app.isAppActive(info.packageName)) {
                        shareApps.add(info)
                    }
                }
                // Appends the enabled apps that are not yet listed, in appInfos order. For
                // example, stats rows B then A, with appInfos A, B and C all enabled, give B, A,
                // C.
                LauncherApp.from(this).appInfos.entries.filter { !shareApps.contains(it.value) }.forEach {
                    val packageName = it.value.packageName
                    if (app.isAppActive(packageName)) {
                        shareApps.add(it.value)
                    }
                }
            }
            else -> super.onLoadFinished(loader, data)
        }
    }
}
