package com.soltetix.messenger.chat

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import app.core.ViewIds
import com.soltetix.messenger.App
import com.soltetix.messenger.utils.ImeEditText
import com.soltetix.messenger.utils.QuickReplyView

/**
 * One listener serves many chat buttons. _field picks the action, _target_ must be a ChatActivity,
 * and any other _field throws NullPointerException.
 */
class ChatClickHandler(val _field: Int, val _target_: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (_field) {
            0 -> {
                (_target_ as ChatActivity).closeMenu()
                val prefs = (_target_ as ChatActivity).app.prefs
                val number = (_target_ as ChatActivity).getNumber()

                // Flips the blocked flag for the current number, then refreshes the UI from the
                // new state.
                prefs.setChatBlocked(number, !prefs.isChatBlocked(number))
                (_target_ as ChatActivity).updateBlockedState()
                return
            }
            // Toggles between mode 4 and mode 0. A second click returns to 0.
            1 -> {
                (_target_ as ChatActivity).keyboardMode = if ((_target_ as ChatActivity).keyboardMode != 4) 4 else 0
                return
            }
            2 -> {
                // Any selection is cleared before the mode is reset to 0.
                if ((_target_ as ChatActivity).hasSelection())
                    (_target_ as ChatActivity).clearSelection()
                (_target_ as ChatActivity).keyboardMode = 0
                return
            }
            // Resets selectedPosition to -1 and runs selectionRunnable immediately rather than
            // posting it.
            3 -> {
                (_target_ as ChatActivity).selectedPosition = -1
                (_target_ as ChatActivity).selectionRunnable.run()
                return
            }
            4 -> {
                (_target_ as ChatActivity).findViewById<QuickReplyView>(ViewIds.quickReply).visibility = View.GONE
                (_target_ as ChatActivity).findViewById<ImageButton>(ViewIds.button_closeQuickReply).visibility = View.GONE
                return
            }
            5 -> {
                (_target_ as ChatActivity).showOptions()
                return
            }
            6 -> {
                val text = (_target_ as ChatActivity).findViewById<ImeEditText>(ViewIds.editText_message).text
                // Null or empty text does nothing, so an empty message is never sent.
                if (text != null && text.length > 0) {
                    (_target_ as ChatActivity).onSendClicked()
                }
                return
            }
            7 -> {
                val text = (_target_ as ChatActivity).findViewById<ImeEditText>(ViewIds.editText_message).text
                if (text != null && text.length > 0) {
                    (_target_ as ChatActivity).sendMessage()
                }
                return
            }
            // Opening mode 2 logs ChatEmojiOpen. Clicking again goes to mode 1, not back to the
            // previous mode, and logs nothing.
            8 -> {
                (_target_ as ChatActivity).keyboardMode = if ((_target_ as ChatActivity).keyboardMode != 2) 2.also { App.logAnalyticsEvent(_target_ as ChatActivity, App.AnalyticsEvent.ChatEmojiOpen) } else 1
                return
            }
            // Same toggle as the emoji case, with mode 3 and ChatStickerOpen.
            9 -> {
                (_target_ as ChatActivity).keyboardMode = if ((_target_ as ChatActivity).keyboardMode != 3) 3.also { App.logAnalyticsEvent(_target_ as ChatActivity, App.AnalyticsEvent.ChatStickerOpen) } else 1
                return
            }
            10 -> {
                (_target_ as ChatActivity).keyboardMode = 1
                return
            }
            // ACTION_DIAL only fills the number into the dialer and does not place the call.
            11 -> {
                (_target_ as ChatActivity).startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (_target_ as ChatActivity).getNumber())))
                App.logAnalyticsEvent(_target_ as ChatActivity, App.AnalyticsEvent.DialNumber)
                return
            }
            12 -> {
                (_target_ as ChatActivity).closeMenu()
                val prefs = (_target_ as ChatActivity).app.prefs
                val number = (_target_ as ChatActivity).getNumber()
                // muted holds the new state, the inverse of the stored one.
                val muted = !(_target_ as ChatActivity).app.prefs.isChatMuted((_target_ as ChatActivity).getNumber())

                // Unmuting removes the "chatMuted<number>" key instead of storing false.
                if (!muted) {
                    prefs.getPrefs().edit().remove("chatMuted$number").apply()
                } else {
                    prefs.getPrefs().edit().putBoolean("chatMuted$number", muted).apply()
                }
                (_target_ as ChatActivity).updateMutedState()
                return
            }
            13 -> {
                (_target_ as ChatActivity).openContactInfo()
                return
            }
            // FavouritesActivity reads "thread_id" to choose which thread to list.
            14 -> {
                (_target_ as ChatActivity).closeMenu()
                (_target_ as ChatActivity).startActivity(Intent(_target_ as ChatActivity, FavouritesActivity::class.java)
                        .putExtra("thread_id", (_target_ as ChatActivity).threadId))
                return
            }
            else -> throw NullPointerException()
        }
    }
}
