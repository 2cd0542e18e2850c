package app.premium

import a.d.a.a.k_2
import android.os.AsyncTask
import com.soltetix.messenger.App
import java.util.Date

class PurchaseValidationTask(val appId: String, val callback: (Long) -> Unit)  : AsyncTask<k_2, Unit, Long>() {
   override fun doInBackground(vararg params: k_2): Long {
      // Keeps the latest expiry across all purchases, and 0 means none validated; with expiries
      // 100 and 250, it returns 250.
      var expires = 0L
      // Validate purchases with expiry date
      for (purchase in params) {
         try {
            App.logDebug("PremiumActivity.validatePurchases", "IAB Validating ${purchase.a()}")
            val api = t.a.a.a_2("https://receipts.example/inapp/", "GET")
            api.l.put("checkReceipt", "")
            api.l.put("app", appId)
            api.l.put("sku", purchase.a())
            // Uses token, falling back to purchaseToken when token is absent.
            api.l.put("token", purchase.c.optString("token", purchase.c.optString("purchaseToken")))
            api.b()
            val result = api.a(ReceiptValidation::class.java)
            if (result.expires != 0L) {
               App.logDebug("PremiumActivity.validatePurchases", "IAB ${purchase.a()} expires ${Date(result.expires)}")
               if (result.expires > expires) expires = result.expires
            }
            else {
               App.logDebug("PremiumActivity.validatePurchases", "IAB ${purchase.a()} failed $result")
            }
         }
         catch (e: Exception) {
            // A failing purchase is logged and skipped, so the remaining ones are still checked.
            App.logDebug("PremiumActivity.validatePurchases", "IAB ${purchase.a()} failed $e")
         }
      }
      return expires
   }

   override fun onPostExecute(result: Long) {
      callback(result)
   }
}
