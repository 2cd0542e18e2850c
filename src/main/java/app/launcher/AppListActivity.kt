/*
 * Shows one switch row for each app in LauncherApp's map so the user can turn each app on or off.
 * Each row reads its state from isAppActive. Changes go through AppSwitchListener, which writes
 * them to the shared preferences. The list is taken once when the screen is created, so it does
 * not reload while the screen is open.
 */
package app.launcher

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R

class AppListActivity : WallpaperActivity() {

    class SwitchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val switchView: Switch = view.findViewById(R.id.switch_)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The values are copied once, in the map's insertion order, so positions stay stable while
        // the adapter is bound.
        val apps = LauncherApp.from(this).appInfos.values.toList()
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = object : RecyclerView.Adapter<SwitchViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchViewHolder {
                val view = layoutInflater.inflate(R.layout.list_item_app_switch, parent, false)
                return SwitchViewHolder(view)
            }

            override fun onBindViewHolder(holder: SwitchViewHolder, position: Int) {
                // The icon and label are fetched from the package manager on every bind and are
                // not cached.
                holder.icon.setImageDrawable(packageManager.getApplicationIcon(apps[position]))
                holder.switchView.text = packageManager.getApplicationLabel(apps[position])
                // Drops a recycled row's old listener, which would write the previous app's flag.
                holder.switchView.setOnCheckedChangeListener(null)
                holder.switchView.isChecked = LauncherApp.from(this@AppListActivity)
                    .isAppActive(apps[position].packageName)
                // The new listener is attached only after isChecked is set, so loading the stored
                // state does not cause a write back to preferences.
                holder.switchView.setOnCheckedChangeListener(AppSwitchListener(this@AppListActivity, apps[position]))
            }

            override fun getItemCount(): Int {
                return apps.size
            }
        }

        loadBannerAd(findViewById<FrameLayout>(ViewIds.adViewContainer))
    }
}
