/*
 * Checks each purchase history record against a receipt service over HTTP on a background thread,
 * then passes the latest expiry found to the callback on the main thread. Each record is checked
 * on its own, so a failure is logged and the others still count.
 */
package app.premium

import android.os.AsyncTask
import com.android.billingclient.api.PurchaseHistoryRecord
import com.soltetix.messenger.App
import java.util.Date

class PurchaseValidationTask(val appId: String, val callback: (Long) -> Unit)  : AsyncTask<PurchaseHistoryRecord, Unit, Long>() {
   override fun doInBackground(vararg params: PurchaseHistoryRecord): Long {
      // Stays 0 if no record validates or none are given, so the callback then receives 0.
      var expires = 0L
      // Validate purchases with expiry date
      for (purchase in params) {
         try {
            App.logDebug("PremiumActivity.validatePurchases", "IAB Validating ${purchase.skus[0]}")
            // The endpoint comes from the receipts.url system property, with a fixed URL as the
            // fallback.
            val api = net.http.client.HttpRequest(System.getProperty("receipts.url", "https://receipts.example/inapp/"), "GET")
            api.params.put("checkReceipt", "")
            api.params.put("app", appId)
            api.params.put("sku", purchase.skus[0])
            api.params.put("token", purchase.purchaseToken)
            api.send()
            val result = api.fromJson(ReceiptValidation::class.java)
            // A reply whose expires is 0 counts as a failure; its error and message are only
            // logged.
            if (result.expires != 0L) {
               App.logDebug("PremiumActivity.validatePurchases", "IAB ${purchase.skus[0]} expires ${Date(result.expires)}")
               // Keeps the maximum, e.g. expiries 1000 and 3000 give 3000 in either order.
               if (result.expires > expires) expires = result.expires
            }
            else {
               App.logDebug("PremiumActivity.validatePurchases", "IAB ${purchase.skus[0]} failed $result")
            }
         }
         catch (e: Exception) {
            App.logDebug("PremiumActivity.validatePurchases", "IAB ${purchase.skus[0]} failed $e")
         }
      }
      return expires
   }

   override fun onPostExecute(result: Long) {
      callback(result)
   }
}
