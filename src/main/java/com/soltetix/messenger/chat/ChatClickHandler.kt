/*
 * Runs one chat-screen action per click, chosen by index. The actions toggle block and mute for
 * the current number, switch keyboardMode, clear or reset the selection, hide the quick reply,
 * send, dial, and open options, contact info or favourites. Each branch acts through the
 * ChatActivity and returns right away.
 */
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
 * One listener serves many chat buttons. index picks the action on the ChatActivity, and any other
 * index throws NullPointerException.
 */
class ChatClickHandler(val index: Int, val activity: ChatActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> {
                activity.closeMenu()
                val prefs = activity.app.prefs
                val number = activity.getNumber()

                // Flips the stored blocked flag for this number, then asks the activity to refresh
                // its blocked display.
                prefs.setChatBlocked(number, !prefs.isChatBlocked(number))
                activity.updateBlockedState()
                return
            }
            1 -> {
                // Mode 4 toggles against mode 0: from 4 a click goes to 0, and from any other mode
                // it goes to 4.
                activity.keyboardMode = if (activity.keyboardMode != 4) 4 else 0
                return
            }
            2 -> {
                // Any selection is cleared first, and the mode drops to 0 either way.
                if (activity.hasSelection())
                    activity.clearSelection()
                activity.keyboardMode = 0
                return
            }
            3 -> {
                // selectedPosition is set to -1 before selectionRunnable runs, so the runnable
                // reads that value.
                activity.selectedPosition = -1
                activity.selectionRunnable.run()
                return
            }
            4 -> {
                activity.findViewById<QuickReplyView>(ViewIds.quickReply).visibility = View.GONE
                activity.findViewById<ImageButton>(ViewIds.button_closeQuickReply).visibility = View.GONE
                return
            }
            5 -> {
                activity.showOptions()
                return
            }
            6 -> {
                val text = activity.findViewById<ImeEditText>(ViewIds.editText_message).text
                // Branches 6 and 7 both skip a null or empty message. Branch 6 goes through
                // onSendClicked, while branch 7 calls sendMessage directly.
                if (text != null && text.length > 0) {
                    activity.onSendClicked()
                }
                return
            }
            7 -> {
                val text = activity.findViewById<ImeEditText>(ViewIds.editText_message).text
                if (text != null && text.length > 0) {
                    activity.sendMessage()
                }
                return
            }
            8 -> {
                // Modes 2 and 3 toggle against mode 1. The analytics event sits inside also on the
                // opening value, so it is logged only when the panel opens and not when the click
                // returns to mode 1.
                activity.keyboardMode = if (activity.keyboardMode != 2) 2.also { App.logAnalyticsEvent(activity, App.AnalyticsEvent.ChatEmojiOpen) } else 1
                return
            }
            9 -> {
                activity.keyboardMode = if (activity.keyboardMode != 3) 3.also { App.logAnalyticsEvent(activity, App.AnalyticsEvent.ChatStickerOpen) } else 1
                return
            }
            10 -> {
                activity.keyboardMode = 1
                return
            }
            11 -> {
                // ACTION_DIAL only opens the dialer with the number filled in, and this click
                // places no call.
                activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + activity.getNumber())))
                App.logAnalyticsEvent(activity, App.AnalyticsEvent.DialNumber)
                return
            }
            12 -> {
                activity.closeMenu()
                val prefs = activity.app.prefs
                val number = activity.getNumber()
                // muted holds the new state. Turning muting off removes the chatMuted key for the
                // number instead of storing false, and turning it on stores true.
                val muted = !activity.app.prefs.isChatMuted(activity.getNumber())

                if (!muted) {
                    prefs.getPrefs().edit().remove("chatMuted$number").apply()
                } else {
                    prefs.getPrefs().edit().putBoolean("chatMuted$number", muted).apply()
                }
                activity.updateMutedState()
                return
            }
            13 -> {
                activity.openContactInfo()
                return
            }
            14 -> {
                activity.closeMenu()
                activity.startActivity(Intent(activity, FavouritesActivity::class.java)
                        .putExtra("thread_id", activity.threadId))
                return
            }
            else -> throw NullPointerException()
        }
    }
}
