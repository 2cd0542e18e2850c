/*
 * Lists the favourite messages of one thread, given by the thread_id extra, in a tinted
 * MessageAdapter. A CursorLoader on the provider's favourites uri feeds the adapter. Loader id 1
 * is the only one handled: its cursor is swapped into the adapter and decides whether the list or
 * the empty-state group shows. Deletions reported through onMessagesDeleted go to deleteHelper
 * with code 1, and an OK result for request code 1 resumes the waiting delete.
 */
package com.soltetix.messenger.chat

import android.content.Intent
import android.database.Cursor
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads.ui.ConversationContactCache
import app.chat.actions.MessageAdapter
import app.chat.actions.MessageViewHolder
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.LeftSwipeRecyclerView

class FavouritesActivity : WallpaperActivity(), LoaderManager.LoaderCallbacks<Cursor>, MessageViewHolder.MessagesDeletedListener {
    var threadId = 0L
    lateinit var adapter: MessageAdapter

    val deleteHelper = MessageViewHolder.DeleteHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favourites)

        App.logAnalyticsEvent(this, App.AnalyticsEvent.FavouriteOpened)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Toolbar>(ViewIds.toolbar).title = getString(R.string.favourites_title)

        // A missing extra leaves threadId at 0, and that value then drives both the contact lookup
        // and the favourites query.
        threadId = intent.getLongExtra("thread_id", 0)

        findViewById<LeftSwipeRecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        with(MessageAdapter(this, false)) {
            // With no cached contact an empty Contact is used, so the adapter and applyWallpaper
            // below still get a non-null contact.
            contact = app.conversationContactCache.getContact(threadId) ?: ConversationContactCache.Contact("", "")

            val color = ContextCompat.getColor(this@FavouritesActivity, R.color.favourites_tint)

            this.color = color

            iconLeft.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            iconRight.setColorFilter(color, PorterDuff.Mode.SRC_IN)

            findViewById<LeftSwipeRecyclerView>(ViewIds.recyclerView).adapter = this@with

            adapter = this
        }

        // restartLoader drops any earlier loader with id 1 and starts a new query through
        // onCreateLoader.
        LoaderManager.getInstance(this).restartLoader(1, null, this)

        // Runs after the with block because it reads the contact that was set on the adapter
        // there.
        applyWallpaper(adapter.contact.number)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(this, Provider.getFavouritesUri(threadId), null, null, null, null)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        if (loader.id == 1) {
            if (data != null)
                with(adapter) {
                    swapCursor(data)
                    findViewById<LeftSwipeRecyclerView>(ViewIds.recyclerView).scrollToPosition(data.count - 1)
                }

            // A null, closed or empty cursor shows the empty-state group and hides the list.
            val noMessages = (data == null || data.isClosed) || data.count == 0

            findViewById<LeftSwipeRecyclerView>(ViewIds.recyclerView).visibility = if (!noMessages) View.VISIBLE else View.GONE
            findViewById<Group>(ViewIds.group_noMessage).visibility = if (noMessages) View.VISIBLE else View.GONE
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        if (loader.id == 1) {
            // Swapping in null takes the reset cursor out of the adapter.
            adapter.swapCursor(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the same value that onMessagesDeleted passes to deleteMessages. Any
        // other code, or a result that is not OK, goes to the default handling.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            deleteHelper.resumePendingDelete(this)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onMessagesDeleted(msgIds: List<Long>) {
        deleteHelper.deleteMessages(this, msgIds, 1)
    }

    override fun onBackPressed() {
        // handleExit gets the first chance at back, and the activity leaves only when it returns
        // false.
        if (!handleExit()) {
            super.onBackPressed()
        }
    }
}
