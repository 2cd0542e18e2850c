package app.profile

import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.App

/**
 * A page of the main screen's pager. Subclasses give getTitleRes() (string shown in the toolbar),
 * getIconRes() (drawable of the tab) and getTabType() (event logged when the page is selected); they
 * may override styleTab, onBackPressed, clearSearchQuery and onUserVisibilityChanged.
 */
abstract class TabFragment : Fragment() {
    abstract fun getTitleRes(): Int

    abstract fun getIconRes(): Int

    abstract fun getTabType(): App.AnalyticsEvent

    open fun styleTab(tab: TabLayout.Tab) {
        tab.setIcon(getIconRes())
    }

    /** Returns true when the page consumed the back press. */
    open fun onBackPressed(): Boolean = false

    /** Returns true when a search query was cleared. */
    open fun clearSearchQuery(): Boolean = false

    /** Called when the page becomes the selected page (true) or stops being it (false). */
    open fun onUserVisibilityChanged(isVisible: Boolean) {}

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        onUserVisibilityChanged(menuVisible)
    }
}
