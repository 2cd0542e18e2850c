package com.soltetix.messenger.chat

/**
 * index 0 sets keyboard mode 1 and index 1 sets mode 3 on the ChatActivity in activity. Other
 * values throw.
 */
class ChatModeRunnable(val index: Int, val activity: ChatActivity) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                activity.keyboardMode = 1
                return
            }
            1 -> {
                activity.keyboardMode = 3
                return
            }
            else -> throw NullPointerException()
        }
    }
}
