package com.soltetix.messenger.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.database.Cursor
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.App
import com.soltetix.messenger.BaseActivity
import app.core.ViewIds
import com.soltetix.messenger.chat.RecipientInputActivity
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.db.SyncService
import app.mms.db.Message2
import com.soltetix.messenger.ui.ChatClickListener
import com.soltetix.messenger.ui.ChatLongClickListener
import com.soltetix.messenger.ui.ChatViewHolder
import com.soltetix.messenger.ui.ContactChooser
import com.soltetix.messenger.ui.ContactClickListener
import app.profile.ContactViewHolder
import app.profile.TabFragment
import app.ads.ui.ContactAvatars
import app.ads.ui.CursorRecyclerAdapter
import app.ads.ui.NativeAdAdapter
import app.ads.ui.PhoneFormatter
import app.ads.ui.SearchAdapter
import com.sms.mes.hands.R
import java.text.DateFormat
import java.util.Date
import java.util.LinkedHashSet

/**
 * Chat list tab. Loader ids: 1 is the chat list, 2 the unread count, 3 starred contacts, 4 all
 * contacts with a phone number; any other id queries the phone numbers of the contact named by the
 * "contactId" long in its args.
 */
class ChatListFragment : TabFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    private var tabView: View? = null
    private var chatsAdapter: NativeAdAdapter<RecyclerView.ViewHolder>? = null
    private var searchAdapter: SearchAdapter<RecyclerView.ViewHolder>? = null
    private var contactsAdapter: CursorRecyclerAdapter<ContactViewHolder>? = null
    private var searchTerm: String? = null
    private var newChatView: View? = null
    var pendingDeepLinkAction: String? = null

    override fun getTabType(): App.AnalyticsEvent {
        return App.AnalyticsEvent.TabChats
    }

    override fun getTitleRes(): Int {
        return R.string.main_chats
    }

    override fun getIconRes(): Int {
        return R.drawable.ic_chat
    }

    override fun styleTab(tab: TabLayout.Tab) {
        tab.setCustomView(R.layout.tab_double)
        tabView = tab.customView
    }

    /**
     * Back clears an active search first; it is consumed only when the query was non-empty.
     */
    override fun onBackPressed(): Boolean {
        val query = searchAdapter?.query
        return if (query != null && query.isNotEmpty()) {
            searchAdapter?.query = ""
            true
        } else {
            false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A freshly inflated layout never holds the button added by addNewChatButton, so the stale
        // reference is dropped and the button will be added again.
        newChatView = null
        return inflater.inflate(R.layout.fragment_chats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isRefreshing = true
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setColorSchemeColors(ContextCompat.getColor(view.context, R.color.primary))
        // Polls every 1000 ms while SyncService runs and hides the spinner once it stops;
        // rescheduling ends when the fragment has no context.
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).postDelayed(object : Runnable {
            override fun run() {
                if (SyncService.isRunning(view.context)) {
                    if (context != null) {
                        this@ChatListFragment.view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.postDelayed(this, 1000)
                    }
                } else {
                    this@ChatListFragment.view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.isRefreshing = false
                }
            }
        }, 1000)

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        // Declines to scroll when any part of the child already overlaps the list's hit rect, so
        // focusing a partly visible row does not move the list.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = object : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            val parentHitRect: Rect = Rect()
            val childHitRect: Rect = Rect()
            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
                parent.getHitRect(parentHitRect)
                child.getHitRect(childHitRect)
                return if (Rect.intersects(parentHitRect, childHitRect))
                    false
                else super.requestChildRectangleOnScreen(parent, child, rect, immediate)
            }
            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
                parent.getHitRect(parentHitRect)
                child.getHitRect(childHitRect)
                return if (Rect.intersects(parentHitRect, childHitRect))
                    false
                else super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
            }
        }

        requireView().findViewById<RecyclerView>(ViewIds.recyclerView_contacts).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView_contacts).layoutManager = GridLayoutManager(context, 2)
        // The adapter outlives the view, so a recreated view gets the existing contacts adapter
        // back.
        contactsAdapter?.let {
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView_contacts).adapter = it
        }

        requireView().findViewById<FloatingActionButton>(ViewIds.button_newChat).setOnClickListener {
            startActivity(Intent(context, RecipientInputActivity::class.java))
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Premium users get -1 for both ad positions and others get 2 and 7; onLoadFinished
        // reapplies the same rule and also uses -1 while a search is active.
        chatsAdapter = object : NativeAdAdapter<RecyclerView.ViewHolder>
            (requireContext(), null, if (App.from(requireContext()).prefs.isPremium()) -1 else 2, if (App.from(requireContext()).prefs.isPremium()) -1 else 7) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // View types below 10 are left to NativeAdAdapter; any other type is a chat row.
                return if (viewType < 10)
                    super.onCreateViewHolder(parent, viewType)
                else {
                    val view = LayoutInflater.from(requireContext()).inflate(R.layout.list_item_chat, parent, false)
                    ChatViewHolder(view)
                }
            }

            override fun bindView(viewHolder: RecyclerView.ViewHolder, cursor: Cursor) {
                val chatHolder = viewHolder as ChatViewHolder
                val context = chatHolder.itemView.context
                // Holders are recycled, so the task started for the previous chat is cancelled
                // before this one starts.
                chatHolder.avatarTask?.cancel(true)
                val chat = Message2(cursor)
                val contact = (context.applicationContext as App).conversationContactCache.getContact(chat.threadId)

                chatHolder.itemView.setOnClickListener(ChatClickListener(chatHolder, contact, context, chat))
                chatHolder.itemView.setOnLongClickListener(ChatLongClickListener(context, chat))

                ContactAvatars.bindAvatar(chatHolder.nameView, chatHolder.avatarView, contact?.name
                        ?: "", contact?.number ?: "", contact?.photoUri)
                chatHolder.nameView.setTextAppearance(context, R.style.TextView_Chat_Name)
                if (chat.transportType == 1) {
                    chatHolder.snippetView.text = when {
                        Message2.Media.isVcard(chat.mmsType) -> "\uD83D\uDE4B " + chat.body
                        else -> context.getString(
                                R.string.app_mms,
                                "\uD83D\uDCF8")
                    }
                } else {
                    // Map links get a prefix marker and newlines become spaces so the snippet
                    // stays on one line; a null body adds nothing.
                    chatHolder.snippetView.text = "" + (if (chat.body?.startsWith("https://www.google.com/maps/", true) == true || chat.body?.startsWith("https://maps.google.com/", true) == true) "\uD83D\uDDFA\uFE0F " else "") + (chat.body?.replace('\n', ' ') ?: "")
                }
                val status = chat.status
                val prefs = App.from(context).prefs

                // Priority is draft (type 3), then failed, then blocked, then muted. A status of
                // -1 is skipped; otherwise bit 0x40 selects the failed label.
                val statusRes = when {
                    chat.type == 3 -> R.string.main_messageDraft
                    status != -1 && status and 0x40 != 0 -> R.string.main_messageFailed
                    prefs.isChatBlocked(chat.address ?: "") -> R.string.main_messageBlocked
                    prefs.isChatMuted(chat.address ?: "") -> R.string.main_messageMute
                    else -> 0
                }
                if (statusRes != 0) {
                    chatHolder.statusView.visibility = View.VISIBLE
                    chatHolder.statusView.setTextColor(ContextCompat.getColor(chatHolder.itemView.context, if (chat.type == 3) R.color.main_statusDraft else if ((prefs.isChatMuted(chat.address ?: ""))) R.color.main_statusMuted else R.color.main_statusFailed))
                    chatHolder.statusView.setText(statusRes)
                } else chatHolder.statusView.visibility = View.GONE
                // A message dated today shows only its time; any other day shows the short date.
                if ((DateFormat.getDateInstance(DateFormat.SHORT).format(chat.date)) == (DateFormat.getDateInstance(DateFormat.SHORT).format(Date())))
                    chatHolder.timeView.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(chat.date)
                else chatHolder.timeView.text = DateFormat.getDateInstance(DateFormat.SHORT).format(chat.date)

                chatHolder.unreadView.visibility = View.GONE
                chatHolder.avatarTask = ChatViewHolder.AvatarLoadTask(chatHolder, chat.threadId)
                chatHolder.avatarTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
        // Every query change on the search adapter calls searchChats.
        searchAdapter = SearchAdapter(chatsAdapter!!, {query -> searchChats(query)})
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = searchAdapter
        // Restores a search from saved state; setQuery runs it again.
        searchTerm = savedInstanceState?.getString("searchTerm")
        searchAdapter?.query = searchTerm ?: ""
        searchAdapter?.onVoiceSearch = (
                {
                    // Without a speech recognizer the voice button does nothing.
                    try {
                        startActivityForResult(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
                                1)
                    } catch (e: ActivityNotFoundException) {
                    }
                })
        /* Init content loaders */
        loaderManager.initLoader(1, null, this)
    }

    /**
     * Inflates the button once into the header's parent and reuses it afterwards; the floating
     * button is hidden while it is shown.
     */
    private fun addNewChatButton() {
        if (newChatView == null) {
            val inflater = layoutInflater
            val parent = (requireView().findViewById<TextView>(ViewIds.textView_header).parent as ViewGroup)
            val list_new = inflater.inflate(R.layout.list_new, parent, false)
            list_new.findViewById<Button>(R.id.button_newChat).setOnClickListener(NewChatClickListener(list_new, this))
            (requireView().findViewById<TextView>(ViewIds.textView_header).parent as ViewGroup).addView(list_new)
            newChatView = list_new
            requireView().findViewById<FloatingActionButton>(ViewIds.button_newChat).hide()
        }
        newChatView?.visibility = View.VISIBLE
    }

    /**
     * Matching covers only contacts already in the conversation cache, by display name,
     * case-insensitively: "ann" matches "Anna" and "JOANNE". An empty query clears the filter and
     * shows the floating button again.
     */
    private fun searchChats(query: String) {
        if (activity == null)
            return
        searchTerm = if (query.isEmpty()) null else query
        val args = Bundle()
        if (searchTerm != null) {
            App.logAnalyticsEvent(requireContext(), App.AnalyticsEvent.SearchChats)
            val threadIds = ArrayList<Long>()
            val cache = (activity as BaseActivity).app.conversationContactCache
            for (threadId in cache.cachedThreadIds) {
                val contact = cache.getContact(threadId)
                if (contact?.name?.contains(query, true) == true)
                    threadIds.add(threadId)
            }
            // Bundle takes a LongArray, not a list.
            val filteredThreadIds = LongArray(threadIds.size)
            var i = 0
            for (threadId in threadIds)
                filteredThreadIds[i++] = threadId
            args.putLongArray("threadIds", filteredThreadIds)
            view?.findViewById<FloatingActionButton>(ViewIds.button_newChat)?.hide()
        } else
            view?.findViewById<FloatingActionButton>(ViewIds.button_newChat)?.show()
        // Restart, not init, so the new args replace those of the running loader.
        loaderManager.restartLoader(1, args, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null)
            // Request code 1 is the voice search started in onActivityResult; the first
            // recognition result becomes the query.
            searchAdapter?.query = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!![0]
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("searchTerm", searchTerm)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return when (id) {
            1 -> {
                // With threadIds 12 and 40 the selection is "thread_id IN (12, 40)"; with no
                // "threadIds" key the selection is null and every chat loads.
                var selection = if (args != null) when {
                    args.containsKey("threadIds") -> StringBuilder("thread_id IN (").append(args.getLongArray("threadIds")?.joinToString()
                            ?: "0").append(")").toString()
                    else -> null
                } else null
                CursorLoader(requireContext(), Provider.threadsUri, null, selection, null, null)
            }
            2 -> CursorLoader(requireContext(), Uri.withAppendedPath(Provider.threadsUri, "unread"), null, null, null, null)
            // Both contact loaders pass 4 as the final argument; starred contacts are tried before
            // all contacts.
            3 -> ContactAvatars.createContactsLoader(requireContext(), "has_phone_number=1 AND starred='1'", null, 4)
            4 -> ContactAvatars.createContactsLoader(requireContext(), "has_phone_number=1", null, 4)
            else -> CursorLoader(requireContext(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI), "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ${args!!.getLong("contactId")}", null, null)
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        if (cursor == null) {
            App.logError("ChatListFragment.onLoadFinished", Exception("Loader ${loader.id} returned no data"))
            return
        }
        // Chained fallbacks: an empty unfiltered chat list starts loader 3; if no starred contacts
        // exist, 3 starts 4; if 4 is empty too, the new chat button is shown instead.
        when (loader.id) {
            1 -> if (cursor.count > 0) {
                // The spinner is cleared only once sync is done; otherwise the polling runnable
                // clears it.
                if (context == null || !SyncService.isRunning(requireContext()))
                    view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.isRefreshing = false
                requireView().findViewById<TextView>(ViewIds.textView_emptySearch).visibility = View.GONE
                requireView().findViewById<TextView>(ViewIds.textView_header).visibility = View.GONE
                requireView().findViewById<RecyclerView>(ViewIds.recyclerView_contacts).visibility = View.GONE
                // Ads are off while searching and for premium users.
                chatsAdapter?.firstAdPosition = if (searchTerm == null && !App.from(requireContext()).prefs.isPremium()) 2 else -1
                chatsAdapter?.secondAdPosition = if (searchTerm == null && !App.from(requireContext()).prefs.isPremium()) 7 else -1
                // A reloaded identical cursor only needs a refresh; swapping it would be
                // redundant.
                if (cursor == chatsAdapter?.cursor)
                    searchAdapter?.notifyDataSetChanged()
                else {
                    chatsAdapter?.swapCursor(cursor)
                    searchAdapter?.notifyDataSetChanged()
                }
                // The unread badge and the new chat controls are refreshed only for the unfiltered
                // list.
                if (searchTerm == null) {
                    loaderManager.restartLoader(2, null, this)
                    newChatView?.visibility = View.GONE
                    requireView().findViewById<FloatingActionButton>(ViewIds.button_newChat).show()
                }
                // The pending action opens the first chat in the list and is cleared so it fires
                // only once.
                if (pendingDeepLinkAction != null) {
                    cursor.moveToFirst()
                    val chat = Message2(cursor)
                    context?.let { context ->
                        context.startActivity(
                                Intent(context, App.from(context).chatActivityClass)
                                        .setData(Uri.parse("smsto:${chat.address}"))
                                        .putExtra("com.soltetix.messenger.chat.EXTRA_THREAD_ID", chat.threadId)
                                        .putExtra("com.soltetix.messenger.chat.EXTRA_DEEPLINK_ACTION", pendingDeepLinkAction))
                    }
                    pendingDeepLinkAction = null
                }
            } else if (searchTerm != null) {
                if (cursor == chatsAdapter?.cursor)
                    searchAdapter?.notifyDataSetChanged()
                else {
                    chatsAdapter?.swapCursor(cursor)
                    searchAdapter?.notifyDataSetChanged()
                }
                requireView().findViewById<TextView>(ViewIds.textView_emptySearch).visibility = View.VISIBLE
                requireView().findViewById<TextView>(ViewIds.textView_header).visibility = View.GONE
                requireView().findViewById<RecyclerView>(ViewIds.recyclerView_contacts).visibility = View.GONE
            } else
                loaderManager.initLoader(3, null, this)
            3, 4 ->
                if (cursor.count > 0) {
                    showContacts(ContactAvatars.buildContactsCursor(cursor))
                } else if (loader.id != 4)
                    loaderManager.initLoader(loader.id + 1, null, this)
                else {
                    addNewChatButton()
                }
            2 -> {
                val badge = tabView?.findViewById<TextView>(R.id.textView_badge)
                // The count is read from the first row's "_count" column, or 0 when there are no
                // rows.
                val count = if (cursor.moveToNext()) cursor.getInt(cursor.getColumnIndex("_count")) else 0
                badge?.text = count.toString()
                badge?.visibility = if (count > 0) View.VISIBLE else View.GONE
            }
            5 -> {
                // Numbers are normalised to E.164 before insertion, so two spellings that format
                // alike count once; insertion order is kept for the chooser.
                val numbers = LinkedHashSet<String?>()
                var name = ""
                var photoUri: String? = null
                while (cursor.moveToNext()) {
                    // Name and photo come from the first row only.
                    if (cursor.position == 0) {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                        photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))
                    }
                    numbers.add(PhoneFormatter.toE164(requireContext(), cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))))
                }
                // No numbers does nothing, one opens the chat directly, and several ask the user
                // to pick.
                when (numbers.size) {
                    0 -> {
                    }
                    1 -> openChatActivity(numbers.elementAt(0)!!)
                    else -> ContactChooser(requireContext(), numbers.toTypedArray(), name, photoUri,
                            ::openChatActivity).show()
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        when (loader.id) {
            // Releases the cursor so the adapter holds no closed data.
            1 -> chatsAdapter?.swapCursor(null)
            3, 4 -> contactsAdapter?.swapCursor(null)
        }
    }

    /**
     * The adapter is created on first use and kept; later calls only swap its cursor.
     */
    private fun showContacts(cursor: Cursor?) {
        if (contactsAdapter == null) {
            contactsAdapter = object : CursorRecyclerAdapter<ContactViewHolder>(requireContext(), null) {
                override fun bindView(viewHolder: ContactViewHolder, cursor: Cursor) {
                    viewHolder.bind(cursor)
                    val id = cursor.getLong(cursor.getColumnIndex("_id"))
                    viewHolder.contentView.setOnClickListener(ContactClickListener(this@ChatListFragment, id))
                }

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
                    val layoutInflater = LayoutInflater.from(requireContext())
                    val view = layoutInflater.inflate(R.layout.list_item_contact_small, parent, false)
                    return ContactViewHolder(view, false)
                }
            }
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView_contacts).adapter = contactsAdapter
        }
        newChatView?.visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.textView_emptySearch).visibility = View.GONE
        requireView().findViewById<TextView>(ViewIds.textView_header).visibility = View.VISIBLE
        requireView().findViewById<TextView>(ViewIds.textView_header).setText(R.string.main_startFirstChat)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView_contacts).visibility = View.VISIBLE
        contactsAdapter?.swapCursor(cursor)
    }

    /**
     * The chat activity is addressed by an smsto: URI built from the number.
     */
    private fun openChatActivity(number: String) {
        context?.let { context -> context.startActivity(Intent(context, App.from(requireContext()).chatActivityClass).setData(Uri.parse("smsto:$number"))) }
    }

    /**
     * Opens recipient input for the inline new chat button.
     */
    class NewChatClickListener(private val inflatedView: View,
                               private val fragment: ChatListFragment)
        : View.OnClickListener {
        override fun onClick(view: View) {
            fragment.startActivity(Intent(inflatedView.context, RecipientInputActivity::class.java))
        }
    }
}
