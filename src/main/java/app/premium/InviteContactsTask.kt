/*
 * Sends the invitation SMS to every selected contact on a background thread, then on the main
 * thread records those contacts as invited and grants one month of premium. Each contact's first
 * phone number is formatted, mapped to a thread and sent in turn. onPostExecute stores the invited
 * IDs, sets premiumExpires, logs the activation and finishes the activity with RESULT_OK.
 */
package app.premium

import android.app.Activity
import android.os.AsyncTask
import android.provider.ContactsContract
import app.ads.ui.PhoneFormatter
import com.soltetix.messenger.App
import com.soltetix.messenger.chat.SendSmsTask
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.premium.InviteFriendsActivity
import com.sms.mes.hands.R
import java.util.Calendar

class InviteContactsTask(val activity: InviteFriendsActivity) : AsyncTask<Unit, Unit, Unit>() {
   override fun doInBackground(vararg params: Unit) {
      // Send SMS one-by-one
      val message = activity.getString(R.string.chat_invitation_message, activity.getString(R.string.app_url))
      // A contact with no phone row is skipped silently; if it has several numbers, only the first
      // returned row is messaged.
      for (contactId in activity.selectedContactIds) {
         activity.contentResolver
            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=$contactId", null, null)
            ?.use { cursor ->
               if (cursor.moveToFirst()) {
                  val phone = cursor.getString(0)
                  val destination = PhoneFormatter.toE164(activity, phone)
                  val threadId = Provider.getThreadIdForNumber(activity, destination)
                  // SendSmsTask's doInBackground is called directly, so the messages go out one
                  // after another on this worker thread.
                  SendSmsTask(activity, threadId, destination, message, -1).doInBackground()
               }
            }
      }
   }

   override fun onPostExecute(result: Unit?) {
      // Remember the invited contacts and set the one month expiry
      val invitedContactIds = activity.invitedBefore.toMutableList()
      invitedContactIds.addAll(activity.selectedContactIds)
      activity.app.prefs.getPrefs().edit().putString("invitedContactIds", invitedContactIds.joinToString(",")).apply()
      // The expiry is one calendar month after the task finishes, e.g. finishing on 31 January
      // gives the last day of February. It replaces any stored expiry, even a later one.
      val expires = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }
      activity.app.prefs.premiumExpires = expires.timeInMillis
      App.logAnalyticsEvent(activity, App.AnalyticsEvent.FreeMonthActivated)
      // And finish this activity
      if (!activity.isFinishing) {
         activity.setResult(Activity.RESULT_OK)
         activity.finish()
      }
   }
}
