package com.soltetix.messenger.chat

/**
 * _field 0 sets keyboard mode 1 and _field 1 sets mode 3 on the ChatActivity in _target_. Other
 * values throw.
 */
class ChatModeRunnable(val _field: Int, val _target_: Any) : Runnable {
    override fun run() {
        when (_field) {
            0 -> {
                (_target_ as ChatActivity).keyboardMode = 1
                return
            }
            1 -> {
                (_target_ as ChatActivity).keyboardMode = 3
                return
            }
            else -> throw NullPointerException()
        }
    }
}
