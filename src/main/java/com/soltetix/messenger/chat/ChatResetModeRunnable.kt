package com.soltetix.messenger.chat

/**
 * Both index values set keyboard mode 1 on the ChatActivity in activity. Any other value throws
 * NullPointerException.
 */
class ChatResetModeRunnable(val index: Int, val activity: ChatActivity) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                activity.keyboardMode = 1
                return
            }
            1 -> {
                activity.keyboardMode = 1
                return
            }
            else -> throw NullPointerException()
        }
    }
}
