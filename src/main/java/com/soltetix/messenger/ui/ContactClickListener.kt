package com.soltetix.messenger.ui

import android.os.Bundle
import android.view.View
import androidx.loader.app.LoaderManager
import com.soltetix.messenger.main.ChatListFragment

/**
 * A tapped contact of the empty chat list: loader 5 loads its numbers, then opens the chat.
 */
class ContactClickListener(private val fragment: ChatListFragment, private val contactId: Long) : View.OnClickListener {
    override fun onClick(view: View?) {
        LoaderManager.getInstance(fragment).restartLoader(5, Bundle().apply { putLong("contactId", contactId) }, fragment)
    }
}
