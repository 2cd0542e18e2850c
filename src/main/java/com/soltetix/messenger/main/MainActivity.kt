/*
 * Hosts the app's main tabbed screen: a ViewPager of TabFragment pages linked to a TabLayout, a
 * toolbar with premium and intruder action items, and a single banner slot that shows either a
 * Play Store update prompt or a request to become the default SMS app. onCreate builds the pager
 * and, on a fresh start only, counts launches and chooses between a premium sale, a sticker show
 * or a deep link. onResume starts an update query whose listener fills the banner, falling back to
 * updateBanner. Page changes drive menu visibility, the title, analytics and badge pulses.
 */
package com.soltetix.messenger.main

import app.core.ViewIds
import app.core.WallpaperActivity
import app.profile.TabFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.android.play.core.tasks.Task
import com.soltetix.messenger.App
import com.soltetix.messenger.App.AnalyticsEvent
import com.soltetix.messenger.ResourceDownloadService
import com.soltetix.messenger.SplashActivity
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.lock.SettingsLockActivity
import com.soltetix.messenger.premium.PremiumSaleActivity
import com.sms.mes.hands.R
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.soltetix.messenger.lock.IntruderActivity
import com.soltetix.messenger.premium.PremiumActivity
import java.util.Date

open class MainActivity : WallpaperActivity() {
    /**
     * Fills the shared banner views with an update prompt when Play reports an update; otherwise
     * it hands the slot to updateBanner.
     */
    private class AppUpdateListener(private val activity: MainActivity) : OnSuccessListener<AppUpdateInfo> {
        override fun onSuccess(result: AppUpdateInfo) {
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                activity.findViewById<LinearLayout>(ViewIds.layout_update).visibility = View.VISIBLE
                activity.findViewById<TextView>(ViewIds.textView_update).text = activity.getString(R.string.app_update_text)
                activity.findViewById<Button>(ViewIds.button_update).text = activity.getString(R.string.app_update_button)
                activity.findViewById<Button>(ViewIds.button_update).setOnClickListener {
                    // Uses request code 2, which onActivityResult ignores; only code 1 triggers a
                    // sync.
                    activity.appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.IMMEDIATE, activity, 2)
                }
            } else {
                activity.updateBanner()
            }

            // Clearing the task lets the next onResume start a fresh query; while it is non-null,
            // onResume only calls updateBanner.
            activity.appUpdateTask = null
        }
    }

    /**
     * Action 0 opens the premium screen and action 1 opens the intruder screen; any other value
     * does nothing.
     */
    private class MenuActionListener(private val action: Int, private val activity: MainActivity) : View.OnClickListener {
        override fun onClick(view: View?) {
            when (action) {
                0 -> {
                    // Stores the current date, formatted with App.DATE_FORMAT, under
                    // premiumShowedDate before the premium screen opens.
                    activity.app.prefs.getPrefs().edit().putString("premiumShowedDate", App.DATE_FORMAT.format(Date())).apply()
                    activity.startActivity(Intent(activity, PremiumActivity::class.java))
                }
                1 -> activity.startActivity(Intent(activity, IntruderActivity::class.java))
            }
        }
    }

    /**
     * Action views captured in onCreateOptionsMenu so pulseBadges can animate them;
     * onPrepareOptionsMenu resets the premium view to null while that item is hidden.
     */
    private var premiumMenuView: View? = null
    private var intruderMenuView: View? = null

    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Holds the in-flight update query; it is non-null from onResume until the success or failure
     * listener clears it.
     */
    private var appUpdateTask: Task<AppUpdateInfo>? = null

    /**
     * Every invalidation reruns menu preparation. With three pages and page 1, fragments 0 and 2
     * have menu visibility turned off and fragment 1 has it turned on.
     */
    fun selectPage(page: Int) {
        val pagerAdapter = findViewById<ViewPager>(ViewIds.viewPager).adapter as PagerAdapter
        val num = pagerAdapter.count
        // Only the selected page contributes items to the options menu
        for (i in 0 until num) {
            // Goes through getItem, so entries that instantiateItem replaced are the attached
            // instances.
            val fragment: Fragment = pagerAdapter.getItem(i)
            val isPageActive = i == page
            fragment.setMenuVisibility(isPageActive)
        }
        invalidateOptionsMenu()
    }

    /**
     * The avatar badge and premium view get an extra argument of 5 that the intruder call leaves
     * out. The menu views can still be null here before the menu exists.
     */
    fun pulseBadges() {
        animateScale(findViewById<View>(ViewIds.view_avatarBadge), 1.3f, 300L, 5)
        animateScale(premiumMenuView, 1.3f, 300L, 5)
        animateScale(intruderMenuView, 1.3f, 300L)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 comes from requestDefaultSmsApp in updateBanner; once the user accepts,
        // SyncService starts.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            startService(Intent(this@MainActivity, SyncService::class.java))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The current tab gets the first chance to handle back, and the activity closes only if that
     * tab is missing or returns false.
     */
    override fun onBackPressed() {
        val pagerAdapter = findViewById<ViewPager>(ViewIds.viewPager).adapter as PagerAdapter
        val currentFragment = pagerAdapter.getFragment(findViewById<ViewPager>(ViewIds.viewPager).currentItem)
        if (currentFragment == null || !currentFragment.onBackPressed()) {
            super.onBackPressed()
        }
    }

    /**
     * The adapter is attached before the TabLayout is linked, and appUpdateManager is created
     * before onResume reads it, because it is lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        findViewById<ImageView>(ViewIds.imageView_avatar).setOnClickListener {
            startActivity(Intent(this@MainActivity, ProfileActivity::class.java))
        }
        // Gets a copy of app.fragments, so instantiateItem's replacements change only the
        // adapter's list.
        val adapter = PagerAdapter(supportFragmentManager, app.fragments.toMutableList<TabFragment?>())
        (app.fragments.firstOrNull { it is ChatListFragment } as? ChatListFragment)?.pendingDeepLinkAction = null
        // Clears any deep-link action left from an earlier launch; onNewIntent further down may
        // set it again.
        findViewById<ViewPager>(ViewIds.viewPager).adapter = adapter
        findViewById<ViewPager>(ViewIds.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(page: Int, offset: Float, offsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(page: Int) {
                selectPage(page)
                (findViewById<ViewPager>(ViewIds.viewPager).adapter as PagerAdapter).getFragment(findViewById<ViewPager>(ViewIds.viewPager).currentItem)?.let { fragment ->
                    findViewById<TextView>(ViewIds.textView_title).text = getString(fragment.getTitleRes())
                    // Reveals the ad slot on every page change that resolves to a tab fragment.
                    findViewById<FrameLayout>(ViewIds.adViewContainer).visibility = View.VISIBLE
                    // Logs the selected tab's type as the analytics event.
                    App.logAnalyticsEvent(this@MainActivity, fragment.getTabType())
                }
                pulseBadges()
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(findViewById<ViewPager>(ViewIds.viewPager).windowToken, 0)
            }
        })
        findViewById<TabLayout>(ViewIds.tabLayout).setupWithViewPager(findViewById<ViewPager>(ViewIds.viewPager))
        // Styling runs after setupWithViewPager has created one tab per adapter page; indices
        // without a fragment stay unstyled.
        for (index in 0 until findViewById<TabLayout>(ViewIds.tabLayout).tabCount) {
            (findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(index))?.let { tab ->
                (adapter.getFragment(index))?.styleTab(tab)
            }
        }

        appUpdateManager = AppUpdateManagerFactory.create(this)

        // Sets the menu visibility for the starting page, which onPageSelected does not report.
        selectPage(findViewById<ViewPager>(ViewIds.viewPager).currentItem)

        loadBannerAd(findViewById<FrameLayout>(ViewIds.adViewContainer))

        // Runs only on a first creation, so a configuration change does not bump the launch count
        // or repeat the promotions.
        if (savedInstanceState == null) {
            LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_OPENED"))

            // A stored count of 4 becomes 5, which qualifies for the sale below.
            val numberOfStarts = app.prefs.getPrefs().getInt("launchCount", 0) + 1
            app.prefs.getPrefs().edit().putInt("launchCount", numberOfStarts).apply()

            // The && binds tighter than ||. A non-premium user therefore sees the sale on launch
            // 2, 5 or 10 while online, or whenever the notification extra equals 11, even offline.
            // Premium users never see it.
            if (!app.prefs.isPremium() && ((numberOfStarts == 2 || numberOfStarts == 5  || numberOfStarts == 10) && app.isOnline || intent.getIntExtra("com.soltetix.messenger.EXTRA_LOCAL_NOTIFICATION_ID", 0) == 11)) {
                App.logAnalyticsEvent(this@MainActivity, AnalyticsEvent.PremiumSaleShow)
                startActivity(Intent(this@MainActivity, PremiumSaleActivity::class.java))
            }
            else if (app.stickerManager.isFeatureEnabled() && app.stickerManager.hasMoreStickers() && app.stickerManager.shouldShowStickerToday()) {
                // Moves to the next sticker and records today's show; this runs only when the sale
                // was not opened.
                app.stickerManager.lastStickerIndex = app.stickerManager.lastStickerIndex + 1
                app.stickerManager.recordStickerShowDay(true)
            }
            else {
                // The launch intent's deep link is handled only when neither the sale nor the
                // sticker branch ran.
                onNewIntent(intent)
            }

            trackFirstOpen("Main")
            App.logAnalyticsEvent(this@MainActivity, AnalyticsEvent.TabChats)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The super call runs first; the result is always true, so the menu is always shown.
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.main, menu)

        // Replaces the plain items with custom action views, and their clicks go to
        // MenuActionListener.
        premiumMenuView = setupMenuActionView(menu?.findItem(R.id.premium), R.drawable.ic_premium)
        premiumMenuView?.setOnClickListener(MenuActionListener(0, this))

        intruderMenuView = setupMenuActionView(menu?.findItem(R.id.intruder), R.drawable.ic_warning)
        intruderMenuView?.setOnClickListener(MenuActionListener(1, this))

        // Pulses right after the action views exist, since earlier calls may have received null
        // views.
        pulseBadges()

        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A data URI's last path segment takes priority over the "open" extra. A segment of
        // contacts selects tab index 1, and unknown values are ignored.
        val action = intent.data?.lastPathSegment ?: intent.getStringExtra("open")

        if (action != null) {
            when (action) {
                "settingsLock" -> startActivity(Intent(this@MainActivity, SettingsLockActivity::class.java))
                "secretChat", "walkingMode", "stickers" -> {
                    (app.fragments.firstOrNull { it is ChatListFragment } as? ChatListFragment)?.pendingDeepLinkAction = action
                }
                "contacts" -> findViewById<TabLayout>(ViewIds.tabLayout).selectTab(findViewById<TabLayout>(ViewIds.tabLayout).getTabAt(1))
                "premiumSale" -> {
                    // Logs the same event that onCreate logs before it opens the sale screen.
                    App.logAnalyticsEvent(this@MainActivity, AnalyticsEvent.PremiumSaleShow)
                    startActivity(Intent(this@MainActivity, PremiumSaleActivity::class.java))
                }
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The result is recomputed on every invalidation. The premium item and its pulse target
        // exist only for users who are not premium and have not hidden it.
        menu?.findItem(R.id.premium)?.let { premiumMenu ->
            premiumMenu.isVisible = !app.prefs.isPremium() && !app.prefs.isPremiumHidden()
            premiumMenuView = if (!app.prefs.isPremium() && !app.prefs.isPremiumHidden()) premiumMenu.actionView else null
        }

        menu?.findItem(R.id.intruder)?.let { intruderMenu ->
            intruderMenu.isVisible = app.prefs.getIntruderRecords().isNotEmpty()
        }

        // The intruder item appears only once at least one intruder record is stored.
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the avatar and badge here so changes made on ProfileActivity show on return.
        ProfileActivity.loadAvatar(findViewById<ImageView>(ViewIds.imageView_avatar))

        findViewById<View>(ViewIds.view_avatarBadge).visibility = if (app.prefs.isProfileShown()) View.GONE else View.VISIBLE

        // Removes a loaded ad once the user becomes premium.
        if (app.prefs.isPremium() && findViewById<FrameLayout>(ViewIds.adViewContainer).childCount > 0) {
            findViewById<FrameLayout>(ViewIds.adViewContainer).removeAllViews()
        }

        invalidateOptionsMenu()

        // Starts at most one update query at a time.
        if (appUpdateTask == null) {
            val task = appUpdateManager.appUpdateInfo
            task.addOnSuccessListener(AppUpdateListener(this@MainActivity))
            // Without Play (or on any failure) the slot shows the SMS banner at once, and the next
            // onResume queries again.
            task.addOnFailureListener { updateBanner(); appUpdateTask = null }
            appUpdateTask = task
        } else {
            updateBanner()
        }
    }

    override fun onStart() {
        super.onStart()

        // Announces the start before the permission check, so the broadcast goes out even when the
        // activity then finishes.
        LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent("com.soltetix.messenger.ACTION_MAINACTIVITY_STARTED"))

        ResourceDownloadService.checkResourceUpdates(this@MainActivity)

        // Without every permission, the activity finishes and hands control to SplashActivity.
        if (!app.hasAllPermissions) {
            finish()
            startActivity(Intent(this@MainActivity, SplashActivity::class.java))
        }
    }

    /**
     * Shares the banner views with AppUpdateListener, so whichever runs last decides what the slot
     * shows.
     */
    fun updateBanner() {
        if (app.isDefaultSmsApp) {
            findViewById<LinearLayout>(ViewIds.layout_update).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(ViewIds.layout_update).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.textView_update).text = getString(R.string.defaultSmsApp_text, getString(R.string.app_name))
            findViewById<Button>(ViewIds.button_update).text = getString(R.string.app_next)
            findViewById<Button>(ViewIds.button_update).setOnClickListener {
                // Hides the banner before the request; its result arrives in onActivityResult with
                // code 1.
                findViewById<LinearLayout>(ViewIds.layout_update).visibility = View.GONE
                app.requestDefaultSmsApp(this@MainActivity, 1)
            }
        }
    }

    /**
     * Entries may be null, and instantiateItem overwrites them with the fragments the pager
     * actually attaches.
     */
    class PagerAdapter(fm: FragmentManager, private val fragments: MutableList<TabFragment?>) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return fragments.size
        }

        fun getFragment(position: Int): TabFragment? {
            // Positions past the end of the list give null rather than an exception.
            return if (position < fragments.size) fragments[position] else null
        }

        override fun getItem(position: Int): Fragment {
            // A null entry gets an empty placeholder Fragment, so the pager still has a page.
            return  getFragment(position) ?: Fragment()
        }

        // Keeps the list in sync with the fragment instance actually attached to the pager
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // After recreation, FragmentPagerAdapter can return a fragment restored by the
            // FragmentManager instead of the list's instance.
            val fragment = super.instantiateItem(container, position) as TabFragment
            // Pads with nulls up to the position: with size 2 and position 3, two nulls are added
            // before index 3 is set.
            while (fragments.size <= position) {
                fragments.add(null)
            }
            fragments[position] = fragment
            return fragment
        }
    }
}
