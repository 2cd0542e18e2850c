/*
 * Stores a reported premium expiry, given as any Number of epoch milliseconds, in prefs.
 */
package app.premium

import app.core.PrefsStore
import com.soltetix.messenger.App
import java.util.Date

class SubscriptionExpiryCallback(private val prefs: PrefsStore) : (Any?) -> Unit {
   override fun invoke(expiry: Any?) {
      val time = (expiry as Number).toLong()
      App.logDebug("PremiumActivity.checkSubscriptions", "IAB Premium expires ${Date(time)}")
      // Zero, negative or unchanged values leave prefs untouched.
      if (time > 0L && time != prefs.premiumExpires) {
         prefs.premiumExpires = time
      }
   }
}
