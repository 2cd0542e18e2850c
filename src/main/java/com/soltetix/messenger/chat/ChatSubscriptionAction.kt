/*
 * Invoking hands the subscription id of si to selectSubscription on the ChatActivity and does
 * nothing more.
 */
package com.soltetix.messenger.chat

import android.telephony.SubscriptionInfo
import app.ads.ui.TitledDialog

class ChatSubscriptionAction(val si: SubscriptionInfo, val activity: ChatActivity,
                             val dialog: TitledDialog) : Function0<Unit> {
    override fun invoke() {
        activity.selectSubscription(si.subscriptionId)
    }
}
