/*
 * Purchase-update listener that ignores every update and its purchase list, for places that must
 * supply a PurchasesUpdatedListener.
 */
package app.premium

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

object NoOpPurchaseListener : PurchasesUpdatedListener {
   override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
   }
}
