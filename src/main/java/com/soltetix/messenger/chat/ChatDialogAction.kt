package com.soltetix.messenger.chat

import androidx.appcompat.app.AlertDialog

/**
 * _field 0 needs a ChatActivity in _target_ and _field 1 needs an AlertDialog. A mismatched pair fails the
 * cast.
 */
class ChatDialogAction(val _field: Int, val _target_: Any) : Function0<Unit> {
    override fun invoke() {
        when (_field) {
            0 -> {
                (_target_ as ChatActivity).onDialogConfirmed()
                return
            }
            1 -> {
                (_target_ as AlertDialog).dismiss()
                return
            }
            else -> throw NullPointerException()
        }
    }
}
