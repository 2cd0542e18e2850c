/*
 * Drives the chat's side screens, one per test: favourites, MMS detail and download, location,
 * recipient input, wallpaper, walking mode, vCards, recreated screens, swipe rows and bubble
 * colour. Each test seeds the provider or MessageDatabase, builds the activity with Robolectric,
 * acts on its views, and checks the result intent, prefs, provider rows or view state. setUp makes
 * AsyncTask bodies run on the calling thread. Adapter contents are still polled with waitFor, and
 * RecyclerViews are laid out by hand so their view holders exist.
 */
package com.soltetix.messenger.chat

import device.Cameras
import device.Phone
import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.mms.db.MessageDatabase
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.sms.mes.hands.R
import com.soltetix.messenger.App
import com.soltetix.messenger.db.MessagingStores
import com.soltetix.messenger.db.Provider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class AroundChatTest {
    private lateinit var app: App

    @Before
    fun setUp() {
        app = Phone.install() as App
        // Task bodies then run on the thread that executes them instead of on a background pool.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
    }

    /**
     * Inserts a row straight into the number's thread and returns the new row's uri so callers can
     * update it. The row has transport_type 0, whereas the MMS rows below use 1.
     */
    private fun receive(number: String, body: String) =
        app.contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, Provider.getThreadIdForNumber(app, number)), ContentValues().apply {
            put("address", number); put("body", body); put("transport_type", 0); put("type", 1)
        })!!

    /**
     * Answers 0 while no adapter is attached yet, so waitFor can poll before the screen has
     * loaded.
     */
    private fun rows(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id).adapter?.itemCount ?: 0

    @Test
    fun favouritesOfAThreadAreListed() {
        receive("5551234", "plain")
        val liked = receive("5551234", "liked")
        // Only the second message is marked favourite, so the list must hold exactly one row.
        app.contentResolver.update(liked, ContentValues().apply { put("favourite", 1) }, null, null)
        val threadId = Provider.getThreadIdForNumber(app, "5551234")
        val favourites = Robolectric.buildActivity(FavouritesActivity::class.java,
            Intent(app, FavouritesActivity::class.java).putExtra("thread_id", threadId)).setup().get()

        MessagingStores.waitFor { rows(favourites, R.id.recyclerView) == 1 }
        // The adapter's item id must equal the provider row id parsed from the insert uri.
        assertEquals(ContentUris.parseId(liked), favourites.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.getItemId(0))
        assertEquals(View.GONE, favourites.findViewById<View>(R.id.group_noMessage).visibility)
    }

    @Test
    fun mmsDetailShowsThePartAndDownloadWritesIt() {
        val image = byteArrayOf(1, 2, 3, 4)
        // The part is filed under MMS 7, which matches the system_id 7 of the message row inserted
        // below. Its bytes go in a file named after the part's row id.
        val part = app.contentResolver.insert(Uri.parse("content://mms/7/part"), ContentValues().apply { put("ct", "image/png") })!!
        java.io.File(app.filesDir, "part-${part.lastPathSegment}").writeBytes(image)
        val id = MessageDatabase.getInstance(app).database.insert("message", null, ContentValues().apply {
            put("thread_id", 1); put("transport_type", 1); put("system_id", 7); put("type", 1); put("date", 1); put("address", "5551234")
        })
        val detail = Robolectric.buildActivity(MmsDetailActivity::class.java, Intent(app, MmsDetailActivity::class.java)
            .putExtra("com.soltetix.messenger.chat.MmsDetailActivity.MESSAGE_ID", id)
            .putExtra("com.soltetix.messenger.chat.MmsDetailActivity.EXTRA_NUMBER", "5551234")).setup().get()
        // Loading is polled, and the shown bytes must then equal the four written to the part
        // file.
        MessagingStores.waitFor { detail.mediaItem != null }
        assertArrayEquals(image, detail.mediaItem!!.data)
        // The permission is granted only now, after loading and before the download click.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(detail).clickMenuItem(R.id.action_download)

        // Robolectric's stand-in MediaStore keeps the saved image; the app announces its uri to the media scanner.
        val saved = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.data!!
        // The saved uri is taken from the latest media-scanner broadcast and read back through the
        // resolver.
        assertArrayEquals(image, app.contentResolver.openInputStream(saved)!!.use { it.readBytes() })
        app.contentResolver.query(saved, arrayOf(MediaStore.Images.Media.RELATIVE_PATH), null, null, null)!!.use {
            // The saved row must have a RELATIVE_PATH under the Pictures directory.
            assertTrue(it.moveToFirst() && it.getString(0).startsWith(android.os.Environment.DIRECTORY_PICTURES))
        }
    }

    @Test
    fun locationResultCarriesLatLng() {
        val location = Robolectric.buildActivity(LocationActivity::class.java).setup().get()
        (location.supportFragmentManager.findFragmentById(R.id.map) as maps.MapFragment).camera =
            CameraPosition.fromLatLngZoom(LatLng(51.5, -0.12), 17f)
        // The camera target is set on the map fragment before sending, so the result must report
        // that target: 51.5 and -0.12.
        location.findViewById<Button>(R.id.button_send).performClick()

        val result = shadowOf(location).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(location).resultCode)
        // A delta of 0.0 means the coordinates must come back exactly.
        assertEquals(51.5, result.getDoubleExtra("com.soltetix.messenger.chat.EXTRA_LAT", 0.0), 0.0)
        assertEquals(-0.12, result.getDoubleExtra("com.soltetix.messenger.chat.EXTRA_LNG", 0.0), 0.0)
    }

    @Test
    fun aTypedNumberOpensItsChat() {
        val input = Robolectric.buildActivity(RecipientInputActivity::class.java).setup().get()
        input.findViewById<EditText>(R.id.editText_search).setText("5551234")
        val list = input.findViewById<View>(R.id.frameLayout).findViewById<RecyclerView>(R.id.recyclerView)
        // Each poll first lays the list out at 1000 by 1000, since view holders exist only after a
        // layout pass.
        MessagingStores.waitFor { list.layout(0, 0, 1000, 1000); list.findViewHolderForAdapterPosition(0) != null }
        (list.findViewHolderForAdapterPosition(0) as app.profile.ContactViewHolder).contentView.performClick()

        val chat = shadowOf(input).nextStartedActivity
        assertEquals(app.chatActivityClass.name, chat.component!!.className)
        // Only the end of the scheme-specific part is checked, so a prefix before the number still
        // passes.
        assertTrue(chat.data!!.schemeSpecificPart.endsWith("5551234"))
    }

    /**
     * Opens the chat for smsto:5551234, shows the wallpaper picker dialog and clicks the given
     * button in it. Returns the chat together with the intent it then started for a result.
     * Callers build the next activity from that intent and hand its result back to the chat.
     */
    private fun chatOpening(button: Int): Pair<ChatActivity, Intent> {
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).setData(Uri.parse("smsto:5551234"))).setup().get()
        chat.showWallpaperPicker()
        // Idling shows the dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
        return chat to shadowOf(chat).nextStartedActivityForResult.intent
    }

    @Test
    fun aPickedWallpaperColourIsSavedForTheNumber() {
        val (chat, pick) = chatOpening(R.id.button_colour)
        val colours = Robolectric.buildActivity(WallpaperColourActivity::class.java, pick).setup().get()
        val grid = colours.findViewById<RecyclerView>(R.id.recyclerView).apply { layout(0, 0, 1000, 1000) }
        // Position 5 is tapped; which colour it holds does not matter, because the checks read the
        // colour from the result intent.
        grid.findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        shadowOf(chat).receiveResult(pick, shadowOf(colours).resultCode, shadowOf(colours).resultIntent)

        val colour = shadowOf(colours).resultIntent.getIntExtra("com.soltetix.messenger.chat.EXTRA_COLOUR", 0)
        // Prefs keep the colour as eight hex digits: 0xFF2196F3 is stored as "#ff2196f3", since
        // negative Ints format as their unsigned bits.
        assertEquals("#%08x".format(colour), app.prefs.getWallpaperFileName("5551234"))
        // The chat's window background must be a plain ColorDrawable of that colour.
        assertEquals(colour, (chat.window.decorView.background as ColorDrawable).color)
    }

    @Test
    fun walkingModeShowsTheBackCameraBehindTheMessages() {
        Cameras.install()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (chat, pick) = chatOpening(R.id.button_walkingMode)
        // Each toggle builds a fresh dialog from the same pick intent, clicks it, and passes the
        // dialog's result to the chat.
        fun toggle() {
            val dialog = Robolectric.buildActivity(WalkingModeDialog::class.java, pick).setup().get()
            dialog.findViewById<Button>(R.id.button_toggle).performClick()
            assertTrue(dialog.isFinishing)
            shadowOf(chat).receiveResult(pick, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        }
        val surface = chat.findViewById<View>(R.id.surfaceView)

        toggle()
        // Taken after the first toggle, when the chat holds a camera. The second toggle must
        // release this same camera and hide the surface.
        val camera = shadowOf(chat.camera)
        assertTrue(app.prefs.isWalkingMode)
        assertTrue(camera.isPreviewing)
        assertEquals(View.VISIBLE, surface.visibility)
        toggle()
        assertTrue(camera.isReleased)
        assertEquals(View.GONE, surface.visibility)
    }

    @Test
    fun aVcardWithOnlyAStructuredNameIsShownAndSharedByThatName() {
        // The card has no FN line, only N with family name Smith and given name Anna. The shown
        // and shared name is therefore built as given name then family name: Anna Smith.
        val card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Anna\r\nTEL;CELL:5551234\r\nEND:VCARD\r\n"
        val contact = Robolectric.buildActivity(MmsContactActivity::class.java,
            Intent(app, MmsContactActivity::class.java).putExtra("com.soltetix.messenger.chat.EXTRA_VCARD", card)).setup().get()
        assertEquals("Anna Smith", contact.findViewById<android.widget.TextView>(R.id.textView_name).text.toString())
        contact.findViewById<Button>(R.id.button_send).performClick()
        val insert = shadowOf(contact).nextStartedActivity
        // The send button starts a contact insert that carries that name and the TEL number.
        assertEquals("Anna Smith", insert.getStringExtra(android.provider.ContactsContract.Intents.Insert.NAME))
        assertEquals("5551234", insert.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE))
    }

    @Test
    fun aRecreatedRecipientScreenHasOneContactListAndItSearches() {
        val controller = Robolectric.buildActivity(RecipientInputActivity::class.java).setup().recreate()
        val input = controller.get()
        // After recreation there must be exactly one ContactListFragment, not one restored plus
        // one added again.
        assertEquals(1, input.supportFragmentManager.fragments.count { it is com.soltetix.messenger.main.ContactListFragment })
        input.findViewById<EditText>(R.id.editText_search).setText("5551234")
        val list = input.findViewById<View>(R.id.frameLayout).findViewById<RecyclerView>(R.id.recyclerView)
        // Searching is checked only by waiting for a row at position 0 after the number is typed.
        MessagingStores.waitFor { list.layout(0, 0, 1000, 1000); list.findViewHolderForAdapterPosition(0) != null }
    }

    @Test
    fun aRecreatedWallpaperPreviewKeepsThePickedImageAndDoesNotPickAgain() {
        val file = java.io.File(app.filesDir, "picked.png")
        // A 4 by 4 PNG serves as the picked image.
        file.outputStream().use { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val controller = Robolectric.buildActivity(WallpaperPreviewActivity::class.java, Intent(app, WallpaperPreviewActivity::class.java)
            .putExtra("com.soltetix.messenger.chat.EXTRA_PHONE_NUMBER", "5551234")).setup()
        // The preview asks for an image on its own as it starts.
        val pick = shadowOf(controller.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shadowOf(Looper.getMainLooper()).idle()

        // After recreation the picked image must still be shown, and no second pick may be
        // started.
        val preview = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(preview).nextStartedActivityForResult)
        assertTrue(preview.findViewById<android.widget.ImageView>(R.id.imageView_preview).drawable is android.graphics.drawable.BitmapDrawable)
    }

    @Test
    fun aVerticalDragWithSomeSidewaysDriftShiftsNoMessageRow() {
        val threadId = Provider.getThreadIdForNumber(app, "5551234")
        // Inserts three received messages, each marked favourite through the uri that receive
        // returns.
        repeat(3) { app.contentResolver.update(receive("5551234", "liked $it"), ContentValues().apply { put("favourite", 1) }, null, null) }
        val favourites = Robolectric.buildActivity(FavouritesActivity::class.java,
            Intent(app, FavouritesActivity::class.java).putExtra("thread_id", threadId)).setup().get()
        MessagingStores.waitFor { rows(favourites, R.id.recyclerView) == 3 }
        // Laid out at 480 by 800, so the drag below starts at the centre, (240, 400).
        val list = favourites.findViewById<com.soltetix.messenger.utils.LeftSwipeRecyclerView>(R.id.recyclerView).apply { layout(0, 0, 480, 800) }
        /** A drag from (240, 400) by (dx, dy) in two moves; answers the rows' shift before the finger lifts. */
        fun drag(dx: Float, dy: Float): Float {
            val t = android.os.SystemClock.uptimeMillis()
            // Every event shares down time t and is stamped 0, 50, 100 or 150 ms after it.
            fun touch(action: Int, x: Float, y: Float, at: Long) = list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + at, action, x, y, 0))
            touch(android.view.MotionEvent.ACTION_DOWN, 240f, 400f, 0)
            touch(android.view.MotionEvent.ACTION_MOVE, 240f + dx / 2, 400f + dy / 2, 50)
            touch(android.view.MotionEvent.ACTION_MOVE, 240f + dx, 400f + dy, 100)
            // The offset is read before ACTION_UP, so it reflects the drag while the finger is
            // still down.
            return list.swipeOffset.also { touch(android.view.MotionEvent.ACTION_UP, 240f + dx, 400f + dy, 150) }
        }
        // A mostly vertical drag, 30 sideways against 300 along the list, must shift nothing. A
        // mostly sideways drag, 200 left against 10 vertical, shifts the rows by the full -200.
        assertEquals(0f, drag(-30f, -300f), 0f)
        assertEquals(-200f, drag(-200f, 10f), 0f)
    }

    @Test
    fun aPickedBubbleColourIsSavedForTheNumber() {
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).setData(Uri.parse("smsto:5551234"))).setup().get()
        chat.showOptions()
        // The colour button is reached through the menu that showOptions builds.
        chat.menu!!.contentView.findViewById<View>(R.id.button_colour).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val grid = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.widget.GridLayout>(R.id.gridLayout)
        grid.getChildAt(3).performClick()
        // Child 3 of the grid is saved as colour index 3 for the number, and that child gains a
        // drawable.
        assertEquals(3, app.prefs.getChatColorIndex("5551234"))
        assertTrue((grid.getChildAt(3) as android.widget.ImageView).drawable != null)
    }

    @Test
    fun aVcardWithoutAFormattedNameLoadsInItsChatRow() {
        // Same name as the other vCard test but with no TEL line, given as bytes for the part
        // file.
        val card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Anna\r\nEND:VCARD\r\n".toByteArray()
        val part = app.contentResolver.insert(Uri.parse("content://mms/8/part"), ContentValues().apply { put("ct", "text/x-vcard") })!!
        java.io.File(app.filesDir, "part-${part.lastPathSegment}").writeBytes(card)
        MessageDatabase.getInstance(app).database.insert("message", null, ContentValues().apply {
            // system_id 8 matches the part's MMS 8, and the row sits in the number's thread so the
            // chat lists it.
            put("thread_id", Provider.getThreadIdForNumber(app, "5551234")); put("transport_type", 1); put("system_id", 8); put("type", 1); put("date", 1); put("address", "5551234")
        })
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).setData(Uri.parse("smsto:5551234"))).setup().get()
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // Polls, laying the list out each time, until some visible message row has its MMS part
        // loaded.
        MessagingStores.waitFor {
            list.layout(0, 0, 1000, 1000)
            (0 until list.childCount).any { (list.getChildViewHolder(list.getChildAt(it)) as? app.chat.actions.MessageViewHolder)?.mmsPart != null }
        }
    }
}
