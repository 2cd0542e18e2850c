package com.soltetix.messenger.chat

import android.view.View

/**
 * index 0 handles a header click and index 1 opens contact info on the ChatActivity in
 * activity. Other values throw NullPointerException.
 */
class ChatToggleClickListener(val index: Int, val activity: ChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                activity.onHeaderClicked()
                return
            }
            1 -> {
                activity.openContactInfo()
                return
            }
            else -> throw NullPointerException()
        }
    }
}
