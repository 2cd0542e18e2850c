/*
 * Lists each SIM subscription as a switch row, plus a final always-ask row, and stores the choice
 * in prefs under subscriptionId, with -1 for always ask. Binding checks the row whose ID matches
 * settings.getSubscriptionId(). Toggling any switch writes that row's ID and posts a full refresh,
 * so the checked states are rebuilt from prefs and the rows act as a single choice.
 */
package app.profile

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.telephony.SubscriptionInfo
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import app.core.PrefsStore
import com.soltetix.messenger.main.SettingsSimActivity
import com.sms.mes.hands.R

class SimListAdapter(val activity: SettingsSimActivity, val subscriptions: List<SubscriptionInfo>, val settings: PrefsStore) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
   /**
    * One extra row follows the subscriptions, e.g. two SIMs give three rows, with always ask at
    * position 2.
    */
   override fun getItemCount() = subscriptions.size + 1
   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SimHolder(this, parent, activity.layoutInflater.inflate(R.layout.list_item_app_switch, parent, false))

   override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      if (position < subscriptions.size) {
         val subscription = subscriptions[position]
         // Assign the sim card image by index and tint it with the subscription color
         holder.itemView.findViewById<ImageView>(R.id.icon).apply {
            // Relies on the SIM drawables having consecutive resource IDs from sim_0, so position
            // 1 uses sim_0 + 1.
            setImageResource(R.drawable.sim_0 + position)
            setColorFilter(PorterDuffColorFilter(subscription.iconTint, PorterDuff.Mode.SRC_ATOP))
         }
         holder.itemView.findViewById<Switch>(R.id.switch_).apply {
            text = subscription.displayName
            // The listener is cleared before isChecked is set, so a recycled view's old listener
            // does not fire and write prefs during binding.
            setOnCheckedChangeListener(null)
            isChecked = settings.getSubscriptionId() == subscription.subscriptionId
            setOnCheckedChangeListener(SimCheckedListener(this, this@SimListAdapter, subscription))
         }
      }
      else {
         // Always ask option
         holder.itemView.findViewById<ImageView>(R.id.icon).apply { setImageResource(R.drawable.ic_sim) }
         holder.itemView.findViewById<Switch>(R.id.switch_).apply {
            text = activity.getString(R.string.settings_sim_alwaysAsk)
            setOnCheckedChangeListener(null)
            isChecked = settings.getSubscriptionId() == -1
            setOnCheckedChangeListener(AlwaysAskCheckedListener(this, this@SimListAdapter))
         }
      }
   }

   class SimCheckedListener(private val switch: Switch, private val adapter: SimListAdapter, private val subscription: SubscriptionInfo) : CompoundButton.OnCheckedChangeListener {
      /**
       * The ID is written even when the switch is being turned off, so the selected SIM stays
       * selected and the refresh checks it again.
       */
      override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
         val subscriptionId = subscription.subscriptionId
         adapter.settings.getPrefs().edit().putInt("subscriptionId", subscriptionId).apply()
         // Refresh all items so only the selected one stays checked
         switch.post { adapter.notifyDataSetChanged() }
      }
   }

   class AlwaysAskCheckedListener(private val switch: Switch, private val adapter: SimListAdapter) : CompoundButton.OnCheckedChangeListener {
      override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
         adapter.settings.getPrefs().edit().putInt("subscriptionId", -1).apply()
         // Posting runs the refresh after this change callback returns, instead of rebinding rows
         // from inside it.
         switch.post { adapter.notifyDataSetChanged() }
      }
   }
}
