/*
 * Shows one SMS/MMS thread. A CursorLoader reads the thread's rows from Provider into
 * MessageAdapter and marks them read. Text goes out through SendSmsTask, and images, stickers and
 * vCards through SendMmsTask, both on the thread pool. The number from the intent data keys the
 * per-chat prefs (colour, wallpaper, mute, block). Pickers for camera, contact, location, speech,
 * wallpaper, colour and walking mode start with request codes, and onActivityResult turns their
 * results into sends or pref changes. onResume and onPause open and release the walking-mode
 * camera.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.PorterDuff
import android.hardware.Camera
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads.ui.ConversationContactCache
import app.ads.ui.DateTimeDialog
import app.ads.ui.TitledDialog
import app.chat.actions.AttachFragment
import app.chat.actions.ColourPickerDialog
import app.chat.actions.HideNotificationRunnable
import app.chat.actions.MessageAdapter
import app.chat.actions.MessageViewHolder
import app.chat.actions.ShowFragmentRunnable
import app.chat.actions.WallpaperPickerDialog
import app.core.KeyboardActivity
import app.core.MessageDialog
import app.emoji.EmojiPickerFragment
import app.mms.db.Message2
import app.sticker.StickerPagerFragment
import com.soltetix.messenger.App
import com.soltetix.messenger.DelayedSendService
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.ImeEditText
import com.soltetix.messenger.utils.LeftSwipeRecyclerView
import com.soltetix.messenger.utils.QuickReplyView
import com.sms.mes.hands.R
import ezvcard.VCard
import java.io.File

/**
 * One conversation, opened with data "smsto:<number>" and optionally EXTRA_THREAD_ID,
 * EXTRA_DEEPLINK_ACTION, EXTRA_OPEN_KEYBOARD, Intent.EXTRA_STREAM (a sticker to send) and
 * Intent.EXTRA_TEXT (text to prefill). Keyboard modes: 1 soft keyboard, 2 emoji, 3 stickers,
 * 4 attach.
 */
open class ChatActivity : KeyboardActivity(), LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,
        MessageViewHolder.MessagesDeletedListener {

    /**
     * Taken from EXTRA_THREAD_ID, or looked up from the number when that extra is missing or 0;
     * the loader and every insert use it.
     */
    var threadId = 0L
    private var number = ""
    /**
     * -1 means no SIM chosen yet; onSendClicked asks for one only when more than one subscription
     * is active.
     */
    var subscriptionId = -1
    /**
     * Set by applyColour; createFragment reads it when a panel is first created, so the panel
     * keeps the tint it had at that moment.
     */
    var iconTint = 0
    /** -1 scrolls the list to its last row when the messages next load. */
    var pendingId = -1L
    /**
     * While true, the send button opens a date-time picker instead of sending; scheduleMessage
     * sets it back to false.
     */
    var scheduleMode = false
    var pendingMmsPart: Message2.Media? = null
    /**
     * -1 means no row is selected, as hasSelection checks.
     */
    var selectedPosition = -1
    lateinit var adapter: MessageAdapter
    /**
     * Redraws every row so that a selection change shows.
     */
    val selectionRunnable = Runnable { adapter.notifyDataSetChanged() }
    /**
     * Invalidating the list makes it draw itself again, one frame per run.
     */
    val animFrameUpdater = Runnable { findViewById<View>(R.id.recyclerView)?.invalidate() }
    val deleteHelper = MessageViewHolder.DeleteHelper()
    var menu: PopupWindow? = null
    /**
     * Set by openCamera before the capture starts and read back on result 15, because the capture
     * result may carry no data Uri.
     */
    var cameraUri: Uri? = null
    /** Walking mode's back camera, previewing behind the messages while the chat is in front. */
    var camera: Camera? = null
    /**
     * Backs findCachedViewById, keyed by view id.
     */
    private val viewCache = HashMap<Int, View?>()

    class PageSelectCallback(val chatActivity: ChatActivity, val page: Int)

    companion object {
        // Only forwards to the activity's getOrCreateFragment.
        fun getFragment(a: ChatActivity, pos: Int): Fragment? = a.getOrCreateFragment(pos)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // "smsto:5551234" gives "5551234"; without data the number is "".
        number = intent.data?.schemeSpecificPart ?: ""
        threadId = intent.getLongExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", 0L)
        if (threadId == 0L) threadId = Provider.getThreadIdForNumber(this, number)
        subscriptionId = app.prefs.getSubscriptionId()
        // A thread without a cached contact gets one whose name and number are both the raw
        // number.
        val contact = app.conversationContactCache.getContact(threadId) ?: ConversationContactCache.Contact(number, number)
        findViewById<TextView>(R.id.textView_name).text = if (contact.name.isEmpty()) number else contact.name
        findViewById<TextView>(R.id.textView_name).setOnClickListener(ChatToggleClickListener(0, this))
        findViewById<ImageView>(R.id.imageView_avatar).setOnClickListener(ChatToggleClickListener(1, this))

        // The adapter must exist before applyColour runs below, since that touches the lateinit
        // adapter.
        adapter = MessageAdapter(this, false)
        adapter.contact = contact
        val recyclerView = findViewById<LeftSwipeRecyclerView>(R.id.recyclerView)
        // stackFromEnd fills the list from the bottom, so a short thread sits right above the
        // input box.
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false).apply { stackFromEnd = true }
        recyclerView.adapter = adapter

        keyboardEditText = findViewById<ImeEditText>(R.id.editText_message)
        keyboardContainer = findViewById(R.id.layout_keyboard)
        // The watcher is added before the prefill, so EXTRA_TEXT goes through afterTextChanged
        // too.
        keyboardEditText.addTextChangedListener(this)
        keyboardEditText.setOnClickListener(ChatClickHandler(10, this))
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { keyboardEditText.setText(it) }
        findViewById<View>(R.id.button_send).setOnClickListener(ChatClickHandler(6, this))
        findViewById<View>(R.id.button_attach).setOnClickListener(ChatClickHandler(1, this))
        findViewById<View>(R.id.button_emoji).setOnClickListener(ChatClickHandler(8, this))
        findViewById<View>(R.id.button_sticker).setOnClickListener(ChatClickHandler(9, this))
        findViewById<View>(R.id.button_options).setOnClickListener(ChatClickHandler(5, this))
        findViewById<View>(R.id.button_closeQuickReply).setOnClickListener(ChatClickHandler(4, this))
        findViewById<View>(R.id.button_share).setOnClickListener { showSharePicker() }
        val quickReply = findViewById<QuickReplyView>(R.id.quickReply)
        // A quick reply goes into the input box and then through the same checks as the send
        // button.
        quickReply.clickListener = { keyboardEditText.setText(it); onSendClicked() }
        quickReply.visibility = if (app.prefs.isQuickReply()) View.VISIBLE else View.GONE
        // The close button appears and hides together with the quick-reply bar.
        findViewById<View>(R.id.button_closeQuickReply).visibility = quickReply.visibility
        applyColour()
        applyWallpaper()
        // on a phone the preview shows once the surface behind the messages exists
        findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            // Attaches the preview to the surface again once it exists, when startWalkingMode
            // opened the camera first.
            override fun surfaceCreated(holder: SurfaceHolder) { camera?.setPreviewDisplay(holder) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {}
        })
        // Sets the button state directly; after this, each edit updates it through
        // afterTextChanged.
        updateSendState(0)

        // Loader id 0 is the only one the callbacks below handle; they ignore any other id.
        LoaderManager.getInstance(this).initLoader(0, null, this)

        // A sticker passed in the intent is sent as MMS right away.
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { sendSticker(it) }
        val deepLink = intent.getStringExtra("com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION")
        val mode = intent.getIntExtra("com.soltetix.messenger.chat.EXTRA_OPEN_KEYBOARD", 0)
        if (mode == 3 || deepLink == "stickers") {
            // Both runnables are posted to the edit box, so they run after onCreate returns and
            // not during it.
            keyboardEditText.post(ChatModeRunnable(1, this))
            keyboardEditText.post(ShowFragmentRunnable(PageSelectCallback(this, 0)))
        } else if (mode == 1) {
            keyboardEditText.post(ChatModeRunnable(0, this))
        }
        // The dialog's OK result (code 21) toggles walking mode in onActivityResult.
        if (deepLink == "walkingMode") startActivityForResult(Intent(this, WalkingModeDialog::class.java), 21)
        if (deepLink == "secretChat") {
            App.logAnalyticsEvent(this, App.AnalyticsEvent.SecretChat)
            // Marks this thread as secret through app.secretChat.
            app.secretChat.setSecretThread(threadId, true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Opens the camera again on every return to the foreground, because onPause releases it.
        startWalkingMode()
    }

    override fun onPause() {
        // Runs before super.onPause, so the camera is freed while the activity is still in the
        // foreground.
        stopWalkingMode()
        super.onPause()
    }

    /** In walking mode the back camera shows the way ahead behind the messages; without the permission or a back camera, the wallpaper. */
    fun startWalkingMode() {
        // Does nothing when walking mode is off, the camera is already open, or the CAMERA
        // permission is missing; so a second onResume never opens it twice.
        if (!app.prefs.isWalkingMode || camera != null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val info = Camera.CameraInfo()
        // Searches the camera ids in order and takes the first back-facing one, filling one reused
        // CameraInfo on each try; with no back camera it returns.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_BACK } ?: return
        val surface = findCachedViewById(R.id.surfaceView) as SurfaceView
        try {
            // The preview is turned 90 degrees for a portrait screen. If any step throws, the
            // assignment never happens, so camera stays null, the surface stays hidden and the
            // next onResume tries again.
            camera = Camera.open(id).apply { setDisplayOrientation(90); setPreviewDisplay(surface.holder); startPreview() }
            surface.visibility = View.VISIBLE
        } catch (e: Exception) {
            App.logError("ChatActivity.startWalkingMode", e)
        }
    }

    fun stopWalkingMode() {
        // Clearing the field lets startWalkingMode open the camera again later.
        camera?.release()
        camera = null
        findCachedViewById(R.id.surfaceView)?.visibility = View.GONE
    }

    fun getNumber(): String = number

    fun address(): String = number

    /**
     * A null lookup is not remembered, because getOrPut treats a null value as missing and
     * searches again on the next call.
     */
    fun findCachedViewById(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    /**
     * Positions 2, 3 and 4 are the emoji, sticker and attach panels; any other position gives no
     * fragment.
     */
    override fun createFragment(position: Int): Fragment? = when (position) {
        2 -> EmojiPickerFragment().apply { setIndicatorColor(iconTint) }
        3 -> StickerPagerFragment().apply { setTabIndicatorColor(iconTint) }
        4 -> AttachFragment()
        else -> null
    }

    fun applyColour() {
        // The chat's colour index is added to the first colour resource id, so index 3 gives
        // chat_colour_0 + 3; this needs the chat colour resources to have consecutive ids.
        iconTint = ResourcesCompat.getColor(resources, R.color.chat_colour_0 + app.prefs.getChatColorIndex(number), null)
        adapter.color = iconTint
        adapter.iconLeft.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN)
        adapter.iconRight.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN)
        for (id in intArrayOf(R.id.button_send, R.id.button_attach, R.id.button_emoji, R.id.button_sticker, R.id.button_share)) {
            findViewById<ImageButton>(id).setColorFilter(iconTint, PorterDuff.Mode.SRC_IN)
        }
        // Rows already bound take the new colour only when they are bound again.
        adapter.notifyDataSetChanged()
    }

    /**
     * Queries every row of this thread through Provider's thread Uri.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> =
            CursorLoader(this, ContentUris.withAppendedId(Provider.threadUri, threadId), null, null, null, null)

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (loader.id != 0) return
        adapter.swapCursor(data)
        // pendingId -1 makes this load jump to the last row (12 rows scroll to position 11).
        // Setting it to 0 keeps later reloads from jumping until sendMessage or sendMms sets -1
        // again.
        if (data != null && pendingId == -1L) {
            findViewById<LeftSwipeRecyclerView>(R.id.recyclerView).scrollToPosition(data.count - 1)
            pendingId = 0
        }
        // Opening the chat reads its messages; the update finds nothing unread the next time.
        var unread = false
        // Walks the cursor from its current position to the end; after the first unread row the ||
        // skips reading the column, but the loop still reaches the end.
        while (data != null && data.moveToNext()) unread = unread || data.getInt(data.getColumnIndex("read")) == 0
        if (unread) contentResolver.update(ContentUris.withAppendedId(Provider.threadUri, threadId), ContentValues().apply { put("read", 1) }, null, null)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's cursor once the loader resets it.
        if (loader.id == 0) adapter.swapCursor(null)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        // An empty box dims the button; any text at all enables it.
        updateSendState(if (editable.isEmpty()) 0 else 1)
    }

    /** 0: nothing to send, the send button is dimmed; 1: ready to send. */
    fun updateSendState(state: Int) {
        // State 0 gives alpha 0.4, and any other state gives full opacity.
        findCachedViewById(R.id.button_send)?.alpha = if (state == 0) 0.4f else 1f
    }

    /**
     * Does nothing here; a subclass can override it to show a share picker.
     */
    open fun showSharePicker() {}

    fun hasSelection(): Boolean = selectedPosition != -1

    fun clearSelection() {
        selectedPosition = -1
        // Redraws every row so that the highlight disappears.
        selectionRunnable.run()
    }

    /** Sending needs the default SMS role, a chosen SIM when several are active, and in schedule mode a time. */
    fun onSendClicked() {
        // The checks run in this order: default SMS role first, then schedule mode, then choosing
        // a SIM, then sending.
        if (!app.isDefaultSmsApp) {
            MessageDialog(this, R.drawable.ic_send_grey, getString(R.string.app_name), getString(R.string.defaultSmsApp_text, getString(R.string.app_name)))
                    .addPositiveButton(getString(R.string.app_ok), listener = ChatDialogAction(0, this))
                    .addNegativeButton(getString(R.string.app_no)).show()
        } else if (scheduleMode) {
            // The picker cannot pick a time before now; the picked time goes to scheduleMessage.
            DateTimeDialog(this, getString(R.string.chat_attach_schedule)).setMinDate(System.currentTimeMillis())
                    .setOnDateTimePicked { scheduleMessage(it) }
        } else if (subscriptionId == -1 && app.activeSubscriptions.size > 1) {
            val dialog = TitledDialog(this, getString(R.string.chat_selectSim))
            app.activeSubscriptions.forEach { dialog.addButton(0, it.displayName.toString(), ChatSubscriptionAction(it, this, dialog)) }
            dialog.show()
        } else {
            sendMessage()
        }
    }

    fun onDialogConfirmed() {
        // Request code 4 comes back to onActivityResult, which calls onSendClicked again if the
        // role is now held.
        app.requestDefaultSmsApp(this, 4)
    }

    fun selectSubscription(subId: Int) {
        // The choice lasts only as long as this activity and is not written to prefs, so later
        // sends here skip the SIM dialog.
        subscriptionId = subId
        sendMessage()
    }

    fun sendMessage() {
        // The text is read before the box is cleared; clearing it also dims the send button
        // through afterTextChanged.
        val text = keyboardEditText.text.toString()
        keyboardEditText.setText("")
        // Makes the next load, caused by the new message, scroll to the bottom.
        pendingId = -1
        // The task runs on the shared thread pool, so several sends can run at the same time.
        SendSmsTask(this, threadId, number, text, subscriptionId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /** Stores the text as a queued (type 6) message that DelayedSendService sends at [time]. */
    fun scheduleMessage(time: Long) {
        val values = ContentValues()
        values.put("type", 6)
        values.put("address", number)
        values.put("body", keyboardEditText.text.toString())
        values.put("date", time)
        // Stored as read, so the queued message never counts as unread in onLoadFinished.
        values.put("read", 1)
        values.put("sub_id", subscriptionId)
        values.put("transport_type", 0)
        contentResolver.insert(ContentUris.withAppendedId(Provider.threadUri, threadId), values)
        // Starts DelayedSendService so it sees the new queued row.
        startService(Intent(this, DelayedSendService::class.java))
        keyboardEditText.setText("")
        scheduleMode = false
        // Leaves schedule mode and puts the normal send icon back.
        findViewById<ImageButton>(R.id.button_send).setImageResource(R.drawable.ic_send_grey)
    }

    fun sendSticker(uri: Uri) {
        sendMms(uri)
    }

    /** data is an image Uri or a VCard, as SendMmsTask takes them. */
    fun sendMms(data: Any) {
        pendingId = -1
        // Setting pendingId first makes the load caused by the new MMS scroll to it.
        SendMmsTask(this, threadId, number, data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        App.logAnalyticsEvent(this, App.AnalyticsEvent.MmsSent)
    }

    fun openCamera() {
        // Each capture writes to the same file, filesDir/images/camera.jpg, and replaces the
        // previous one.
        val file = File(File(filesDir, "images").apply { mkdirs() }, "camera.jpg")
        // This authority has to match a FileProvider declared in the manifest; the write grant
        // lets the camera app write to the Uri.
        cameraUri = FileProvider.getUriForFile(this, "com.sms.messenger.fileprovider", file)
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 15)
    }

    fun startVoiceRecording() {
        // Result code 18: onActivityResult appends the first recognised phrase to the box.
        startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), 18)
    }

    fun showOptions() {
        val view = LayoutInflater.from(this).inflate(R.layout.popup_chat_options, null)
        // Each label shows the action that undoes the current state, for example "unblock" while
        // the chat is blocked.
        view.findViewById<TextView>(R.id.button_block).setText(if (app.prefs.isChatBlocked(number)) R.string.chat_unblock else R.string.chat_block)
        view.findViewById<TextView>(R.id.button_mute).setText(if (app.prefs.isChatMuted(number)) R.string.chat_unmute else R.string.chat_mute)
        view.findViewById<View>(R.id.button_block).setOnClickListener(ChatClickHandler(0, this))
        view.findViewById<View>(R.id.button_call).setOnClickListener(ChatClickHandler(11, this))
        view.findViewById<View>(R.id.button_mute).setOnClickListener(ChatClickHandler(12, this))
        view.findViewById<View>(R.id.button_contactInfo).setOnClickListener(ChatClickHandler(13, this))
        view.findViewById<View>(R.id.button_favourites).setOnClickListener(ChatClickHandler(14, this))
        view.findViewById<View>(R.id.button_wallpaper).setOnClickListener { closeMenu(); showWallpaperPicker() }
        view.findViewById<View>(R.id.button_colour).setOnClickListener {
            closeMenu()
            // The dialog opens on the current colour index; a pick saves it for this number and
            // recolours the screen at once.
            val dialog = ColourPickerDialog(this, app.prefs.getChatColorIndex(number)) {
                app.prefs.setChatColorIndex(number, it)
                applyColour()
                App.logAnalyticsEvent(this, App.AnalyticsEvent.ChatColorChanged)
            }
            dialog.show(dialog.view, false)
        }
        // Focusable, so the popup takes key and touch focus while it is open; closeMenu dismisses
        // it.
        menu = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        menu?.showAsDropDown(findViewById(R.id.button_options))
    }

    fun closeMenu() {
        menu?.dismiss()
        menu = null
    }

    fun showWallpaperPicker() {
        val dialog = WallpaperPickerDialog(this) {
            // Choice 1 opens an image preview (result 19), 2 the walking-mode dialog (21), 3 a
            // colour picker (20), and 4 clears this number's wallpaper.
            when (it) {
                1 -> startActivityForResult(Intent(this, WallpaperPreviewActivity::class.java)
                        .putExtra("com.soltetix.messenger.chat.EXTRA_PHONE_NUMBER", number), 19)
                2 -> startActivityForResult(Intent(this, WalkingModeDialog::class.java), 21)
                3 -> startActivityForResult(Intent(this, WallpaperColourActivity::class.java), 20)
                4 -> {
                    app.prefs.setWallpaperFileName(number, null)
                    applyWallpaper()
                    App.logAnalyticsEvent(this, App.AnalyticsEvent.WallpaperReset)
                }
            }
        }
        dialog.show(dialog.view, false)
    }

    fun showNotification(text: String) {
        val view = findViewById<TextView>(R.id.textView_notification)
        view.text = text
        view.visibility = View.VISIBLE
        // Posts HideNotificationRunnable to run 5000 ms later.
        view.postDelayed(HideNotificationRunnable(this), 5000)
    }

    fun updateBlockedState() {
        // Reads the state after it changed, so the message matches what is now in effect.
        showNotification(getString(if (app.prefs.isChatBlocked(number)) R.string.chat_blocked else R.string.chat_unblocked))
    }

    fun updateMutedState() {
        showNotification(getString(if (app.prefs.isChatMuted(number)) R.string.chat_muted else R.string.chat_unmuted))
    }

    fun onHeaderClicked() {
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        App.logAnalyticsEvent(this, App.AnalyticsEvent.DialNumberToolbar)
    }

    /** Shows the saved contact for the number, or offers to add one. */
    fun openContactInfo() {
        closeMenu()
        contentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY), null, null, null)?.use {
            // The first match gives the contact id and lookup key; returning inside use still
            // closes the cursor.
            if (it.moveToFirst()) {
                startActivity(Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.getLookupUri(it.getLong(0), it.getString(1))))
                return
            }
        }
        // Without a match the contact editor opens with the number filled in, and only this path
        // logs AddContact.
        startActivity(Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, number))
        App.logAnalyticsEvent(this, App.AnalyticsEvent.AddContact)
    }

    override fun onMessagesDeleted(ids: List<Long>) {
        // DeleteHelper gets the ids of the deleted rows; result code 1 later returns to
        // resumePendingDelete.
        deleteHelper.deleteMessages(this, ids, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes 1 and 4 are handled before the RESULT_OK check, so they run whatever the result;
        // code 4 checks the role itself.
        if (requestCode == 1) deleteHelper.resumePendingDelete(this)
        if (requestCode == 4 && app.isDefaultSmsApp) onSendClicked()
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            // Code 2: the picked content Uri is sent as MMS.
            2 -> data?.data?.let { sendMms(it) }
            15 -> cameraUri?.let { sendMms(it) }
            // Code 16: a contact that cannot be read sends nothing.
            16 -> data?.data?.let { sendMms(readContact(it) ?: return) }
            17 -> sendMms(VCard().apply {
                val lat = data?.getDoubleExtra("com.soltetix.messenger.chat.EXTRA_LAT", 0.0)
                val lng = data?.getDoubleExtra("com.soltetix.messenger.chat.EXTRA_LNG", 0.0)
                setFormattedName(getString(R.string.chat_location))
                addUrl("https://maps.google.com/?q=$lat,$lng")
            })
            18 -> data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let {
                keyboardEditText.append(it)
                App.logAnalyticsEvent(this, App.AnalyticsEvent.SpeechToText)
            }
            // Code 19: the preview screen has stored the wallpaper, so it only needs to be applied
            // again.
            19 -> applyWallpaper().also { App.logAnalyticsEvent(this, App.AnalyticsEvent.WallpaperSet) }
            20 -> {
                // The chosen colour is kept as the number's wallpaper name, "#aarrggbb".
                app.prefs.setWallpaperFileName(number, "#%08x".format(data?.getIntExtra("com.soltetix.messenger.chat.EXTRA_COLOUR", 0)))
                applyWallpaper()
                App.logAnalyticsEvent(this, App.AnalyticsEvent.WallpaperColourSet)
            }
            21 -> {
                // Code 21: each OK result flips walking mode, then opens or releases the camera to
                // match.
                app.prefs.isWalkingMode = !app.prefs.isWalkingMode
                if (app.prefs.isWalkingMode) {
                    App.logAnalyticsEvent(this, App.AnalyticsEvent.WalkingModeActivated)
                    startWalkingMode()
                } else {
                    stopWalkingMode()
                }
            }
        }
    }

    /** The picked contact as a card with its name and phone numbers. */
    fun readContact(uri: Uri): VCard? =
        contentResolver.query(uri, arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME), null, null, null)?.use {
            // Only the first row is used. The card gets the display name and every phone number
            // stored for that contact id; a contact without numbers gives a card with the name
            // only.
            if (!it.moveToFirst()) null else VCard().apply {
                setFormattedName(it.getString(1))
                contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", arrayOf(it.getString(0)), null)?.use { phones ->
                    while (phones.moveToNext()) addTelephoneNumber(phones.getString(0))
                }
            }
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 14: the camera opens only when the first requested permission was granted.
        if (requestCode == 14 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    override fun onBackPressed() {
        // Modes above 1 (the emoji, sticker and attach panels) are closed first; then a selection
        // is cleared; only when handleExit returns false does the default back run.
        if (keyboardMode > 1) {
            keyboardMode = 0
        } else if (hasSelection()) {
            clearSelection()
        } else if (!handleExit()) {
            super.onBackPressed()
        }
    }
}
