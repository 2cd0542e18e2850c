package app.premium

import a.d.a.a.k_2
import a.d.a.a.m_2

/**
 * Accepts purchase updates and does nothing with them.
 */
object NoOpPurchaseListener : m_2 {
   override fun a(responseCode: Int, purchases: List<k_2>?) {
   }
}
