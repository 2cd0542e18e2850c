package app.premium

import a.d.a.a.i_2
import a.d.a.a.k_2
import a.d.a.a.l_2
import android.content.Context
import com.soltetix.messenger.App
import com.soltetix.messenger.premium.PremiumActivity

class BillingSetupListener(private val billingClient: a.d.a.a.b, private val context: Context) : i_2 {
   override fun a() {
   }

   /**
    * When setup finishes, queries subscription purchases; a disconnected client reports -1 with no
    * purchases, which the listener ignores.
    */
   override fun a(responseCode: Int) {
      val listener = object : l_2 {
         override fun a(responseCode: Int, purchases: List<k_2>?) {
            // Only a zero response with a purchase list updates the premium expiry.
            if (responseCode == 0 && purchases != null) {
               // Check the purchases; the callback stores the premium expiry
               val prefs = App.from(context).prefs
               val packageName = context.packageName
               val callback = SubscriptionExpiryCallback(prefs)
               PremiumActivity.checkPurchases(packageName, purchases, callback)
            }
         }
      }
      val client = billingClient as a.d.a.a.f
      if (!client.a()) {
         listener.a(-1, null)
      }
      else {
         client.a(a.d.a.a.d(client, "subs", listener), 30000L, a.d.a.a.e(client, listener))
      }
   }
}
