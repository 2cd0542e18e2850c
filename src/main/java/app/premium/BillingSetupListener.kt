/*
 * Reacts to billing setup by asking the client for its subscription purchase history, then passes
 * any records it gets back, with the package name, to PremiumActivity.checkPurchases. A
 * SubscriptionExpiryCallback saves the resulting expiry into the app prefs. Disconnection is
 * ignored here.
 */
package app.premium

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.soltetix.messenger.App
import com.soltetix.messenger.premium.PremiumActivity

class BillingSetupListener(private val billingClient: BillingClient, private val context: Context) : BillingClientStateListener {
   override fun onBillingServiceDisconnected() {
   }

   override fun onBillingSetupFinished(billingResult: BillingResult) {
      val listener = object : PurchaseHistoryResponseListener {
         override fun onPurchaseHistoryResponse(result: BillingResult, purchases: List<PurchaseHistoryRecord>?) {
            // Only a response code of 0 with a non-null list is processed; any other response is
            // dropped without logging or retry.
            if (result.responseCode == 0 && purchases != null) {
               // Check the purchases; the callback stores the premium expiry
               val prefs = App.from(context).prefs
               val packageName = context.packageName
               val callback = SubscriptionExpiryCallback(prefs)
               PremiumActivity.checkPurchases(packageName, purchases, callback)
            }
         }
      }
      // The query is sent whatever billingResult reports, and the listener above runs later, after
      // this method has returned.
      billingClient.queryPurchaseHistoryAsync("subs", listener)
   }
}
