/*
 * Shows the stored intruder records as swipeable pages, with a row of dots beneath them that marks
 * the current page. Both adapters read the same records list, which is loaded from preferences in
 * onCreate. A page change in the pager tells the dot row to rebind, and each dot is selected by
 * comparing its position with the pager's current item. An alarm sound plays only when the screen
 * is first created.
 */
package com.soltetix.messenger.lock

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.core.ViewIds
import app.core.WallpaperActivity
import app.intruder.IntruderDetailFragment
import app.intruder.IntruderRecord
import app.util.json.JsonMapper
import app.utils.playSound
import com.sms.mes.hands.R
import com.soltetix.messenger.utils.MeasuredViewPager

class IntruderActivity : WallpaperActivity() {
    /**
     * Set in onCreate and shared by both adapters; reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var records: MutableList<IntruderRecord>
    /**
     * The view is looked up again on each access, so it can only be used after setContentView.
     */
    private val viewPager get() = findViewById<MeasuredViewPager>(ViewIds.viewPager)
    private val recyclerView get() = findViewById<RecyclerView>(ViewIds.recyclerView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.content_intruder)

        // Portrait only, except on API 26
        if (Build.VERSION.SDK_INT != 26)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        records = app.prefs.getIntruderRecords().toMutableList()

        // Images list
        viewPager.pageMargin  = (10 * resources.displayMetrics.density).toInt()
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() : Int { return records.size }
            // FragmentPagerAdapter uses this id to name each page's fragment, so a record's time
            // serves as its key and needs to be distinct per record.
            override fun getItemId(position: Int) : Long { return records[position].time }
            override fun getItem(position: Int): Fragment { return IntruderDetailFragment().apply {
                arguments = Bundle().apply {
                    // The fragment receives its record as a JSON string under the "intruder" key,
                    // not as the object itself.
                    putString("intruder", JsonMapper().toJson(records[position]))
                }
            }}
            // POSITION_NONE makes the pager treat every page as changed after
            // notifyDataSetChanged, so pages are rebuilt from the current list.
            override fun getItemPosition(obj: Any): Int { return PagerAdapter.POSITION_NONE }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Rebinds every dot so the highlight moves to the newly selected page.
                recyclerView.adapter?.notifyDataSetChanged()
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Images row
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = object : RecyclerView.Adapter<DotViewHolder>() {
            override fun getItemCount(): Int { return records.size }
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DotViewHolder {
                return DotViewHolder(layoutInflater.inflate(R.layout.listitem_dot, parent, false))
            }
            override fun onBindViewHolder(holder: DotViewHolder, position: Int) {
                // Only the dot whose position equals the pager's current page is selected.
                holder.itemView.isSelected = position == viewPager.currentItem
            }
        }

        // Event
        when (savedInstanceState) {
            // A null bundle means a fresh start, so the alarm does not play again after the
            // activity is recreated.
            null -> playSound(R.raw.alarm)
            else -> { }
        }
    }

    // UI =============================================================================================================
    class DotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
