package com.soltetix.messenger.chat

import androidx.appcompat.app.AlertDialog

/**
 * index 0 needs a ChatActivity in target and index 1 needs an AlertDialog. A mismatched pair fails the
 * cast.
 */
class ChatDialogAction(val index: Int, val target: Any) : Function0<Unit> {
    override fun invoke() {
        when (index) {
            0 -> {
                (target as ChatActivity).onDialogConfirmed()
                return
            }
            1 -> {
                (target as AlertDialog).dismiss()
                return
            }
            else -> throw NullPointerException()
        }
    }
}
