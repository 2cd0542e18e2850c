/*
 * Shows one pager page and one tab per StickerManager set, taken from App. Each page is a
 * StickerSetFragment that receives its list position as "setIndex". The tab indicator color is
 * cached in a field, so a color set before the view exists is applied in onViewCreated. Tab icons
 * are read from the small image of each set's first sticker.
 */
package app.sticker

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.core.ViewIds
import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.App
import com.sms.mes.hands.R

class StickerPagerFragment : Fragment() {

    private var tabIndicatorColor = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sticker_pager, container, false)
    }

    fun setTabIndicatorColor(color: Int) {
        tabIndicatorColor = color
        // When the view does not exist yet, only the cached field changes.
        view?.findViewById<TabLayout>(ViewIds.tabLayout)?.setSelectedTabIndicatorColor(color)
    }

    fun selectPage(index: Int) {
        val viewPager = view?.findViewById<ViewPager>(ViewIds.viewPager)
        if (viewPager != null) {
            viewPager.currentItem = index
        }
        else {
            // Retries every 100 ms on the calling thread's looper until the view holds a
            // ViewPager.
            Handler().postDelayed({ selectPage(index) }, 100)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = view.context!!
        val stickerManager = App.from(context).stickerManager

        val viewPager = view.findViewById<ViewPager>(ViewIds.viewPager)
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            // FragmentPagerAdapter calls this only for positions that have no existing child
            // fragment.
            override fun getItem(position: Int): Fragment {
                val args = Bundle().apply {
                    putInt("setIndex", position)
                }
                return StickerSetFragment().apply {
                    arguments = args
                }
            }

            override fun getCount(): Int {
                return stickerManager.size
            }
        }

        // Must run after the adapter is attached, because setupWithViewPager creates one tab per
        // adapter page; getTabAt below depends on those tabs.
        requireView().findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(viewPager)

        stickerManager.forEachIndexed { index, set ->
            set[0].smResUri?.let {
                // openInputStream accepts both the file and the android.resource URIs made by
                // resolveStickerUri.
                context.contentResolver.openInputStream(it)?.use { inputStream ->
                    requireView().findViewById<TabLayout>(ViewIds.tabLayout)
                            ?.getTabAt(index)?.icon = Drawable.createFromResourceStream(context.resources, null, inputStream, null)
                }
            }
        }

        requireView().findViewById<TabLayout>(ViewIds.tabLayout)?.setSelectedTabIndicatorColor(tabIndicatorColor)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
