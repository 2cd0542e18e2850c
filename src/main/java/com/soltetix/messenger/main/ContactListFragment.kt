/*
 * Shows the device's contacts that have a phone number in a RecyclerView, filters them by a typed
 * or spoken search, and opens an SMS chat with the number the user picks. Search text reaches
 * applySearchQuery, which restarts the contacts loader with the query in its Bundle;
 * onLoadFinished merges the cursor with an optional typed-number row, sets the ad slots, swaps the
 * cursor into adAdapter and updates the empty views. Tapping a row runs a second loader keyed by
 * contact id, whose numbers either open the chat directly or go through ContactNumberDialog.
 * onViewCreated must build both adapters before onActivityCreated restores the query and, in
 * default mode, starts the first load.
 */
package com.soltetix.messenger.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Contacts
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.ui.ContactAvatars
import app.ads.ui.NativeAdAdapter
import app.ads.ui.SearchAdapter
import app.ads.ui.toE164
import app.profile.ContactNumberDialog
import app.profile.ContactViewHolder
import app.profile.TabFragment
import com.soltetix.messenger.App
import com.sms.mes.hands.R
import android.database.Cursor

class ContactListFragment : TabFragment(), LoaderManager.LoaderCallbacks<Cursor> {
    companion object {
        /**
         * Loader ids that let onCreateLoader and onLoadFinished tell the two queries apart;
         * onCreateLoader treats any id other than LOADER_CONTACTS as the phone-number query.
         */
        private const val LOADER_CONTACTS = 1
        private const val LOADER_CONTACT_PHONENUMBERS = 2
        private const val LOADER_CONTACTS_SEARCH_QUERY = "LOADER_CONTACTS_SEARCH_QUERY"
        private const val LOADER_CONTACT_PHONENUMBERS_CONTACT_ID = "LOADER_CONTACT_PHONENUMBERS_CONTACT_ID"
        /**
         * Read in onViewCreated and onActivityCreated; a missing key or missing arguments both
         * give MODE_DEFAULT, since Bundle.getInt falls back to 0.
         */
        private const val ARG_MODE = "ARG_MODE"
        private const val MODE_DEFAULT = 0
        private const val MODE_FORWARD = 1
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getTabType() = App.AnalyticsEvent.TabContacts
    override fun getTitleRes() = R.string.main_contacts
    override fun getIconRes() = R.drawable.ic_contact

    /**
     * Both are set in onViewCreated, with adapter wrapping adAdapter; calling clearSearchQuery or
     * onActivityResult before that throws because the properties are still uninitialized.
     */
    lateinit var adapter: SearchAdapter<RecyclerView.ViewHolder>
    lateinit var adAdapter: NativeAdAdapter<RecyclerView.ViewHolder>

    /**
     * Null means no filter: applySearchQuery turns an empty string into null, and the value
     * survives recreation through onSaveInstanceState.
     */
    var searchQuery: String? = null
    var mode = 0
    /**
     * Created lazily by showEmptyView and reset in onCreateView, so a new view hierarchy never
     * reuses a view attached to the old one.
     */
    var emptyView: View? = null

    /**
     * Returns true only when there was a query to clear, so the caller can tell whether the call
     * did anything; an empty query gives false.
     */
    override fun clearSearchQuery(): Boolean {
        val query = adapter.query

        if (query.isNotEmpty()) {
            adapter.query = ""
            return true
        }

        return false
    }

    /**
     * The empty view is inflated once and added as a sibling of the RecyclerView in its parent;
     * later calls only make it visible again.
     */
    fun showEmptyView() {
        if (emptyView == null) {
            val inflater = layoutInflater
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
            val recyclerViewParent = recyclerView.parent as ViewGroup
            val view = inflater.inflate(R.layout.contacts_empty, recyclerViewParent, false)

            view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.no_contacts)
            view.findViewById<TextView>(R.id.textView_title).text = getString(R.string.main_contacts_emptyTitle)
            view.findViewById<TextView>(R.id.textView_text).text = getString(R.string.main_contacts_emptyText)
            view.findViewById<Button>(R.id.button_newChat).text = getString(R.string.main_contacts_emptyButton)
            // Opens the system screen for inserting a new contact; any failure, such as no app
            // handling the intent, is only logged.
            view.findViewById<Button>(R.id.button_newChat).setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE))
                } catch (e: Exception) {
                    App.logDebug("ContactListFragment.onButtonNewChat", e.toString())
                }
            }

            recyclerViewParent.addView(view)
            this.emptyView = view
        }

        emptyView!!.setVisibility(View.VISIBLE)
    }

    /**
     * Returns early when detached, because loaderManager and requireContext need an attached
     * fragment.
     */
    fun applySearchQuery(query: String) {
        if (activity == null) {
            return
        }

        this.searchQuery = query.ifEmpty { null }

        // In forward mode an empty query shows no list at all, only the start-conversation prompt,
        // and the old contacts loader is dropped.
        if (mode == MODE_FORWARD && searchQuery == null) {
            loaderManager.destroyLoader(LOADER_CONTACTS)

            // Show empty state only
            updateEmptyState(true, false)
        } else {
            if (!TextUtils.isEmpty(query)) {
                App.logAnalyticsEvent(requireContext(), App.AnalyticsEvent.SearchContacts)
            }

            val arguments = Bundle()
            // An empty query is stored as null so onCreateLoader leaves out the LIKE clause and
            // loads every contact with a number.
            arguments.putString(LOADER_CONTACTS_SEARCH_QUERY, if (TextUtils.isEmpty(query)) null else query)
            loaderManager.restartLoader(LOADER_CONTACTS, arguments, this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back under the same key in onActivityCreated.
        outState.putString("searchQuery", searchQuery)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.emptyView = null

        return inflater.inflate(R.layout.contacts_fragment, container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 matches the voice search started in onViewCreated; the first recognized
        // string becomes the query.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            val results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            adapter.query = results!![0]
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Any id other than LOADER_CONTACTS loads phone rows; args!! requires the Bundle that
        // openChatForContact always supplies. The id is appended as a number, e.g. contact 42
        // gives "contact_id = 42".
        return if (id != LOADER_CONTACTS) {
            CursorLoader(
                requireContext(),
                Phone.CONTENT_URI,
                arrayOf(
                    Phone.DATA1, // Phone number
                    Phone.DISPLAY_NAME,
                    Phone.PHOTO_URI // Might be null
                ),
                Phone.CONTACT_ID + " = " + args!!.getLong(LOADER_CONTACT_PHONENUMBERS_CONTACT_ID),
                null, null
            )
        } else {
            // initLoader passes null args, so the first load is unfiltered.
            val searchQuery = args?.getString(LOADER_CONTACTS_SEARCH_QUERY)

            val selection = StringBuilder()
            selection.append("${Contacts.HAS_PHONE_NUMBER} = 1")

            if (searchQuery != null) {
                // lower() on both sides makes the match case-insensitive, and the query is bound
                // as an argument wrapped in %, so "an" matches "Joanna"; any % or _ the user types
                // also act as wildcards.
                selection.append(" AND lower(${Contacts.DISPLAY_NAME_PRIMARY}) LIKE lower(?)")
            }

            ContactAvatars.createContactsLoader(
                requireContext(),
                selection.toString(),
                if (searchQuery != null) arrayOf("%$searchQuery%") else null
            )
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // A null cursor is logged and the list is left as it was.
        if (data == null) {
            App.logError("ContactListFragment.onLoadFinished", Exception("Loader ${loader.id} returned no data"))
            return
        }

        when (loader.id) {
            LOADER_CONTACT_PHONENUMBERS -> {
                var name = ""
                var photoUri: String? = null
                val phoneNumbers = mutableSetOf<String>()

                // toE164 normalizes each number before it goes into the set, so entries that
                // normalize to the same string collapse into one.
                while (data.moveToNext()) {
                    // Load contact details from the first phone number only
                    if (data.position == 0) {
                        name = data.getString(data.getColumnIndex(Phone.DISPLAY_NAME))
                        photoUri = data.getString(data.getColumnIndex(Phone.PHOTO_URI))
                    }

                    // Get all unique phone numbers
                    phoneNumbers.add(
                        requireContext().toE164(data.getString(data.getColumnIndex(Phone.DATA1)))
                    )
                }
                // Answered once: a kept loader would deliver again when the contacts change.
                loaderManager.destroyLoader(LOADER_CONTACT_PHONENUMBERS)

                // With no numbers nothing happens, one number opens the chat at once, and several
                // let the user choose in ContactNumberDialog, which calls back into
                // openChatActivity.
                if (phoneNumbers.size == 0) {
                    return
                } else if (phoneNumbers.size == 1) {
                    openChatActivity(phoneNumbers.elementAt(0))
                } else {
                    ContactNumberDialog(
                        requireContext(), phoneNumbers.toTypedArray(), name, photoUri,
                        ::openChatActivity
                    ).show()
                }
            }
            LOADER_CONTACTS -> {
                // In forward mode a query that matches Patterns.PHONE, e.g. "+15551234567", is
                // added as an extra row with id -1, which openChatForContact treats as the typed
                // number itself.
                val fakeResult = if (mode == MODE_FORWARD) {
                    // Offer the search query itself as a contact when it is a phone number
                    val searchQuery = this.searchQuery
                    if (searchQuery != null && Patterns.PHONE.matcher(searchQuery).matches()) {
                        val displayName: Any? = null
                        arrayOf(-1, searchQuery, searchQuery, displayName)
                    } else {
                        null
                    }
                } else {
                    null
                }

                val allData = ContactAvatars.buildContactsCursor(data, fakeResult)
                // Ads stay off (-1) in forward mode, during a search or for premium users;
                // otherwise they sit at positions 2 and 7.
                val adPosition = if (mode == MODE_FORWARD || searchQuery != null || App.from(requireContext()).prefs.isPremium()) -1 else 2
                adAdapter.firstAdPosition = adPosition
                val adPosition2 = if (mode == MODE_FORWARD || searchQuery != null || App.from(requireContext()).prefs.isPremium()) -1 else 7
                adAdapter.secondAdPosition = adPosition2
                adAdapter.swapCursor(allData)
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                // Notifies whichever adapter is attached, which is the SearchAdapter wrapper in
                // default mode.
                recyclerView.adapter?.notifyDataSetChanged()

                // Shows "no search results" only when a non-empty query returned zero rows,
                // counting the typed-number row; otherwise the search message is hidden.
                updateEmptyState(false, searchQuery.isNullOrEmpty().not() && allData!!.count == 0)

                // The contacts-empty screen appears only in default mode with no query and zero
                // rows.
                if (mode != MODE_DEFAULT || !searchQuery.isNullOrEmpty() || allData!!.count > 0) {
                    emptyView?.visibility = View.GONE
                } else {
                    showEmptyView()
                }
            }
        }
    }

    /**
     * Clears the cursor when the contacts loader is reset; the view may already be gone, hence the
     * null-safe lookups.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == LOADER_CONTACTS) {
            adAdapter.swapCursor(null)
            val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    fun openChatForContact(contactId: Long?) {
        // A null id or -1, the typed-number row, skips the lookup and requires searchQuery to be
        // non-null.
        if (contactId != null && contactId != -1.toLong()) {
            // Start loader to query phone number(s)
            val arguments = Bundle()
            arguments.putLong(LOADER_CONTACT_PHONENUMBERS_CONTACT_ID, contactId)
            // restartLoader makes a second tap on another contact query that contact's id rather
            // than reuse the previous result.
            loaderManager.restartLoader(LOADER_CONTACT_PHONENUMBERS, arguments, this)
        } else {
            // The search query is a phone number
            openChatActivity(requireContext().toE164(this.searchQuery!!))
        }
    }

    fun openChatActivity(phoneNumber: String) {
        // Returns silently when detached. For "+15551234567" the intent carries
        // "smsto:+15551234567", plus any extras from the hosting activity's intent.
        val context = this.context ?: return

        val intent = Intent(context, App.from(requireContext()).chatActivityClass)
                .setData(Uri.parse("smsto:$phoneNumber"))

        context.startActivity(intent.putExtras(activity?.intent ?: Intent()))
    }

    /**
     * With both flags false the message is hidden; isSearch shows the start-conversation prompt,
     * and isSearchEmpty alone shows the no-results text.
     */
    fun updateEmptyState(isSearch: Boolean, isSearchEmpty: Boolean) {
        if (!isSearch && !isSearchEmpty) {
            val emptySearch = requireView().findViewById<TextView>(R.id.textView_emptySearch)
            emptySearch.visibility = View.GONE
        } else {
            if (isSearch) {
                val emptySearch = requireView().findViewById<TextView>(R.id.textView_emptySearch)
                emptySearch.visibility = View.VISIBLE
                emptySearch.text = getString(R.string.main_startNewConversation)
                emptySearch.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.start_search, 0, 0)
            } else {
                val emptySearch = requireView().findViewById<TextView>(R.id.textView_emptySearch)
                emptySearch.visibility = View.VISIBLE
                emptySearch.text = getString(R.string.main_noSearchResults)
                emptySearch.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.empty_search, 0, 0)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mode = arguments?.getInt(ARG_MODE) ?: MODE_DEFAULT

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        // The two Rects are reused on every call. When the child's hit rect intersects the
        // parent's, the request is refused so the list does not scroll; otherwise the default
        // behavior runs.
        recyclerView.setLayoutManager(object : LinearLayoutManager(getContext(), VERTICAL, false) {
            // Don't scroll to a child that is already visible in the parent
            val hitParent: Rect = Rect()
            val hitChild: Rect = Rect()

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean): Boolean {
                parent.getHitRect(hitParent)
                child.getHitRect(hitChild)

                return if (Rect.intersects(hitParent, hitChild)) {
                    false
                } else {
                    super.requestChildRectangleOnScreen(parent, child, rect, immediate)
                }
            }

            override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
                parent.getHitRect(hitParent)
                child.getHitRect(hitChild)

                return if (Rect.intersects(hitParent, hitChild)) {
                    false
                } else {
                    super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
                }
            }
        })

        // Initial ad slots use the same -1/2/7 choice as onLoadFinished, without the search check,
        // because no query has been loaded yet.
        adAdapter = object : NativeAdAdapter<RecyclerView.ViewHolder>(view.context, null, if (mode == MODE_FORWARD || App.from(view.context).prefs.isPremium()) -1 else 2, if (mode == MODE_FORWARD || App.from(view.context).prefs.isPremium()) -1 else 7) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // View types below 10 are handled by NativeAdAdapter itself; higher ones become
                // contact rows.
                return if (viewType < 10) {
                    super.onCreateViewHolder(parent, viewType)
                } else {
                    val holder = ContactViewHolder(
                        LayoutInflater.from(this@ContactListFragment.context).inflate(R.layout.contacts_contact, parent, false),
                        false
                    )
                    if (holder.avatarView != null) {
                        // The avatar is shown only in forward mode.
                        holder.avatarView!!.visibility = if (mode == MODE_FORWARD) View.VISIBLE else View.GONE
                    }

                    // Open chat for contact
                    holder.contentView.setOnClickListener {
                        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                        // The row's item id, looked up through the attached adapter at the
                        // holder's current position, is passed on as the contact id.
                        openChatForContact(recyclerView.adapter?.getItemId(recyclerView.getChildAdapterPosition(holder.itemView)))
                    }

                    return holder
                }
            }

            public override fun bindView(viewHolder: RecyclerView.ViewHolder, cursor: Cursor) {
                (viewHolder as ContactViewHolder).bind(cursor)
            }
        }

        // Search text typed into the wrapper goes to applySearchQuery.
        adapter = SearchAdapter(adAdapter,
            { query: String -> applySearchQuery(query) })
        adapter.query = searchQuery ?: ""

        // Uses request code 1, which onActivityResult checks; with no speech recognizer installed
        // the tap does nothing.
        adapter.onVoiceSearch = {
            try {
                startActivityForResult(
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
                    1)
            } catch (e: ActivityNotFoundException) {
            }
        }

        // Only default mode gets the search wrapper; other modes attach adAdapter directly.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = if (mode == MODE_DEFAULT) adapter else adAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onViewCreated, so adapter exists when the saved query is restored into it.
        mode = arguments?.getInt(ARG_MODE) ?: MODE_DEFAULT
        searchQuery = savedInstanceState?.getString("searchQuery")
        adapter.query = searchQuery ?: ""

        // Only default mode loads at once; forward mode waits for a query through
        // applySearchQuery.
        if (mode == MODE_DEFAULT) {
            loaderManager.initLoader(LOADER_CONTACTS, null, this)
        }
    }
}
