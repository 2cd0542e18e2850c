package com.soltetix.messenger.chat

/**
 * Both _field values set keyboard mode 1 on the ChatActivity in _target_. Any other value throws
 * NullPointerException.
 */
class ChatResetModeRunnable(val _field: Int, val _target_: Any) : Runnable {
    override fun run() {
        when (_field) {
            0 -> {
                (_target_ as ChatActivity).keyboardMode = 1
                return
            }
            1 -> {
                (_target_ as ChatActivity).keyboardMode = 1
                return
            }
            else -> throw NullPointerException()
        }
    }
}
