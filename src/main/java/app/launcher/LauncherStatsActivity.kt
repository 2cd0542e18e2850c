/*
 * Shows per-app counts from a stats content provider as a pie chart and a three-column grid,
 * counting only rows dated after the "LastClearStats" timestamp kept in preferences. onCreate sets
 * up the grid adapter and the clear button, stores a first timestamp if none exists, then restarts
 * loader 0. onCreateLoader builds the query from the current timestamp, and onLoadFinished refills
 * the paired packageNames and counts lists that the adapter reads. Clearing moves the timestamp to
 * now and restarts the loader, so the same path rebuilds the chart and the grid from newer rows.
 */
package app.launcher

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.MessageDialog
import app.core.ViewIds
import app.core.WallpaperActivity
import com.soltetix.messenger.App
import com.soltetix.messenger.utils.PieChart
import com.sms.mes.hands.R

class LauncherStatsActivity : WallpaperActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds "LastClearStats"; it is assigned in onCreate before the loader is started, because
     * onCreateLoader reads it.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * packageNames and counts are paired by index: entry i of each belongs to the same app, fills
     * grid position i and uses chart color launcher_chart_0 + i; onLoadFinished clears and
     * rebuilds both.
     */
    private val packageNames = ArrayList<String>()
    private val counts = ArrayList<Int>()

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        packageNames.clear()
        counts.clear()

        // The chart is emptied before slices are added, so a reload after clearing does not stack
        // new slices on old ones.
        findViewById<PieChart>(ViewIds.chart).run {
            slices.clear()
            total = 0f
            invalidate()
        }

        data?.run {
            // Rewinds to before the first row, so a cursor handed over again by the loader is read
            // from the start.
            moveToPosition(-1)
            // At most six apps are kept, in cursor order. A row whose package is no longer
            // installed is skipped without taking a place, so if the second row's app is gone, the
            // seventh row can fill sixth place.
            while ((packageNames.size < 6) && moveToNext()) {
                val packageName = getString(getColumnIndex("creator"))
                val count = getInt(getColumnIndex("_count"))

                try {
                    // Throws for a package that is not installed; the catch is reached before
                    // anything is added, so the two lists and the chart stay in step.
                    packageManager.getApplicationInfo(packageName, 0)

                    packageNames.add(packageName)
                    counts.add(count)

                    // Chart colors are consecutive color resources, one per listed app
                    findViewById<PieChart>(ViewIds.chart).addSlice(count.toFloat(), ContextCompat.getColor(this@LauncherStatsActivity, R.color.launcher_chart_0 + packageNames.count() - 1))
                } catch (e: Exception) {
                    // Ignore removed apps
                }
            }
        }

        run {
            // With no listed app, four gray slices in ratio 10:5:3:2 (of 20: 50%, 25%, 15%, 10%)
            // fill the chart, while counts stays empty, so the total reads 0 and the no-message
            // group is shown.
            if (packageNames.isEmpty()) {
                findViewById<PieChart>(ViewIds.chart).addSlice(10f, ContextCompat.getColor(this@LauncherStatsActivity, R.color.launcher_chartGray0))
                findViewById<PieChart>(ViewIds.chart).addSlice(5f, ContextCompat.getColor(this@LauncherStatsActivity, R.color.launcher_chartGray1))
                findViewById<PieChart>(ViewIds.chart).addSlice(3f, ContextCompat.getColor(this@LauncherStatsActivity, R.color.launcher_chartGray2))
                findViewById<PieChart>(ViewIds.chart).addSlice(2f, ContextCompat.getColor(this@LauncherStatsActivity, R.color.launcher_chartGray3))
            }
        }

        // The total covers only the listed apps, not every row the cursor returned.
        findViewById<TextView>(ViewIds.textView_total).text = counts.sum().toString()
        findViewById<RecyclerView>(ViewIds.recyclerView_stats).adapter?.notifyDataSetChanged()
        findViewById<Group>(ViewIds.group_noMessage).visibility = if (packageNames.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launcher_stats)

        setSupportActionBar(findViewById(ViewIds.toolbar))

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        prefs = getSharedPreferences("launcher", Context.MODE_PRIVATE)

        findViewById<ImageButton>(ViewIds.button_clear).setOnClickListener {
            MessageDialog(
                this,
                R.drawable.delete,
                getString(R.string.launcher_deleteStatsTitle),
                getString(R.string.launcher_deleteStatsText)
            ).apply {
                addPositiveButton(getString(R.string.app_delete)) {
                    // The provider rows are kept; clearing only raises the cutoff. restartLoader
                    // is needed so onCreateLoader runs again and reads the new timestamp.
                    prefs.edit().putLong("LastClearStats", System.currentTimeMillis()).apply()

                    LoaderManager.getInstance(this@LauncherStatsActivity).restartLoader(0, null, this@LauncherStatsActivity)

                    App.logAnalyticsEvent(this@LauncherStatsActivity, App.AnalyticsEvent.LauncherStatsClear)
                }

                addNegativeButton(getString(R.string.app_no)) {}
            }.show()
        }

        findViewById<RecyclerView>(ViewIds.recyclerView_stats).run {
            // Three columns; with at most six apps the grid fills at most two rows.
            layoutManager = GridLayoutManager(this@LauncherStatsActivity, 3)
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            adapter = object : RecyclerView.Adapter<StatsViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatsViewHolder {
                    return StatsViewHolder(LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.list_item_stats, parent, false))
                }

                override fun onBindViewHolder(holder: StatsViewHolder, position: Int) {
                    val context = holder.itemView.context
                    val appInfo = context.packageManager.getApplicationInfo(packageNames[position], 0)

                    // This app's own package shows a bundled icon and the SMS label in place of
                    // the system icon and label.
                    if (appInfo.packageName == context.packageName) {
                        holder.icon.setImageResource(R.drawable.ic_launcher_sms)
                        holder.nameView.text = getString(R.string.app_sms)
                    } else {
                        holder.icon.setImageDrawable(context.packageManager.getApplicationIcon(appInfo))
                        holder.nameView.text = context.packageManager.getApplicationLabel(appInfo)
                    }

                    // Uses the same index-based color as the chart slice, so each badge matches
                    // its slice.
                    holder.badge.setColorFilter(ContextCompat.getColor(context, R.color.launcher_chart_0 + position))
                    holder.countView.text = counts[position].toString()
                }

                override fun getItemCount() = packageNames.count()
            }
        }

        // On first run the cutoff is set to now; without it the default 0L would let every stored
        // row count.
        if (!prefs.contains("LastClearStats")) {
            prefs.edit().putLong("LastClearStats", System.currentTimeMillis()).apply()
        }

        // restartLoader rather than initLoader, so each creation runs a fresh query with the
        // current cutoff.
        LoaderManager.getInstance(this).restartLoader(0, null, this)

        // Logged only on a fresh start, not when the activity is recreated with saved state.
        if (savedInstanceState == null) {
            App.logAnalyticsEvent(this, App.AnalyticsEvent.TabLauncherStats)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The cutoff Long is put straight into the selection text; projection and sort order are
        // left null, so the provider's defaults apply.
        return CursorLoader(
            this,
            StatsProvider.statsUri,
            null,
            "type=2 AND date > ${prefs.getLong("LastClearStats", 0L)}",
            null,
            null
        )
    }

    /**
     * Nothing to release: onLoadFinished copies values into the lists and keeps no reference to
     * the cursor.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    /**
     * Looks up the four child views once per inflated item, so binding does not search the layout
     * again.
     */
    class StatsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.imageView_icon)
        val badge: ImageView = itemView.findViewById(R.id.imageView_badge)
        val nameView: TextView = itemView.findViewById(R.id.textView_name)
        val countView: TextView = itemView.findViewById(R.id.textView_count)
    }
}
