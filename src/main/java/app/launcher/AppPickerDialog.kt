/*
 * A full-screen dialog that shows app icons in a horizontal row and reports which one was tapped.
 * Tapping an icon stores its package in selectedPackage and dismisses the dialog. Tapping the
 * background cancels, and the share button dismisses, and neither sets selectedPackage. So the
 * caller reads selectedPackage in its dismiss listener and treats null as no choice.
 */
package app.launcher

import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import com.sms.mes.hands.R

class AppPickerDialog(context: Context, private val apps: List<ApplicationInfo>, private val iconTint: Int) :
    Dialog(context, R.style.LauncherAppsDialog) {

    /**
     * Stays null until an icon is tapped. The owner reads it only after the dialog is dismissed.
     */
    var selectedPackage: String? = null
    lateinit var adapter: RecyclerView.Adapter<AppViewHolder>

    class AppViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_app_picker)
        // The non-null assertion relies on the dialog having a window by the time onCreate runs.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        findViewById<ImageButton>(ViewIds.button_share).setColorFilter(iconTint)

        // With reverseLayout set to true, position 0 is placed at the end of the row rather than
        // the start.
        findViewById<RecyclerView>(ViewIds.recyclerView_apps).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, true)

        adapter = object : RecyclerView.Adapter<AppViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
                val view = LayoutInflater.from(context).inflate(R.layout.list_item_app_icon, parent, false)
                return AppViewHolder(view)
            }

            override fun getItemCount(): Int {
                return apps.size
            }

            override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
                val appIcon = holder.itemView as ImageView
                // This app's own entry gets a fixed drawable instead of its package-manager icon.
                if (apps[position].packageName == context.packageName) {
                    appIcon.setImageResource(R.drawable.ic_launcher_sms)
                } else {
                    appIcon.setImageDrawable(context.packageManager.getApplicationIcon(apps[position]))
                }
                // The click lambda captures the position at bind time. The dialog never changes
                // apps, so that position always points at the same entry.
                appIcon.setOnClickListener {
                    selectedPackage = apps[position].packageName
                    dismiss()
                }
            }
        }

        findViewById<RecyclerView>(ViewIds.recyclerView_apps).adapter = adapter

        findViewById<ConstraintLayout>(ViewIds.view_launcherRoot).setOnClickListener { _ -> cancel() }
        findViewById<ImageButton>(ViewIds.button_share).setOnClickListener { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // The scroll runs 100 ms after start so the list can lay out first, and it brings position
        // 0 into view.
        findViewById<RecyclerView>(ViewIds.recyclerView_apps).postDelayed({
          findViewById<RecyclerView>(ViewIds.recyclerView_apps).scrollToPosition(0)
        }, 100)
    }
}
