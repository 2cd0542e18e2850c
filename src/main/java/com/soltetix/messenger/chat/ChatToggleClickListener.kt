package com.soltetix.messenger.chat

import android.view.View

/**
 * _field 0 handles a header click and _field 1 opens contact info, with _target_ cast to
 * ChatActivity. Other values throw NullPointerException.
 */
class ChatToggleClickListener(val _field: Int, val _target_: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (_field) {
            0 -> {
                (_target_ as ChatActivity).onHeaderClicked()
                return
            }
            1 -> {
                (_target_ as ChatActivity).openContactInfo()
                return
            }
            else -> throw NullPointerException()
        }
    }
}
