/*
 * Drives a profile and settings screen made of three parts: a long, repeating horizontal avatar
 * carousel, a banner pager that rotates itself and shows page dots, and rows that either open
 * other screens or toggle shared preferences. onCreate measures the display, builds the avatars
 * and banners, and wires the rows. onResume rebuilds the banners and refreshes the "new" badges
 * from the seen-feature flags. The carousel code, scrollToAvatar and loadAvatar share avatarCount
 * and screenWidth, and the chosen slot is persisted under "avatarIndex". Images picked from the
 * gallery or taken with the camera return through onActivityResult and are handed to
 * AvatarSaveTask.
 */
package com.soltetix.messenger.main

import app.core.ViewIds
import app.core.WallpaperActivity
import app.chat.actions.AttachDialog
import app.chat.actions.DismissClickListener
import app.launcher.AppListActivity
import app.launcher.LauncherApp
import app.launcher.LauncherStatsActivity
import app.profile.AvatarSaveTask
import app.profile.CameraPermissionRequest
import app.ads.ui.ImageFiles
import app.ads.ui.ResourceDownloadView
import com.soltetix.messenger.App
import com.soltetix.messenger.WebActivity
import com.soltetix.messenger.db.SyncService
import com.soltetix.messenger.lock.SettingsLockActivity
import com.soltetix.messenger.premium.PremiumActivity
import com.sms.mes.hands.R
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import app.profile.BannerDotHolder
import app.profile.ProfileHeaderHolder

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import java.io.File
import java.util.Locale
import kotlin.math.abs

class ProfileActivity : WallpaperActivity() {

    /**
     * Content URI that the camera app writes to for request code 5. It is saved in
     * onSaveInstanceState and restored in onCreate, because the activity can be recreated while
     * the camera app is in front, and a plain field would then be lost.
     */
    var cameraUri: Uri? = null


    /**
     * Display width in pixels, where zero means not yet measured; setupAvatars measures only in
     * that case. scrollToAvatar and the carousel's scroll listener both measure distances from
     * screenWidth / 2.
     */
    var screenWidth = 0
    /**
     * Number of avatar slots. Slot 0 is the user's own profile.png, and slot k > 0 is
     * profileNN.png with NN = k - 1. It is recounted on every setupAvatars call and is never below
     * 1.
     */
    var avatarCount = 1
    /**
     * Replaced on every setupAvatars call. It is registered in onStart and unregistered in onStop.
     */
    var avatarDownloader: ResourceDownloadView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraUri = savedInstanceState?.getParcelable(KEY_CAMERA_URI)

        setContentView(R.layout.activity_profile)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Zero forces setupAvatars to measure the display. Later calls, such as after a download
        // completes or the picture is cleared, keep the measured width.
        screenWidth = 0 // trigger screen size calculation
        setupAvatars()
        setupBanners()


        findViewById<LinearLayout>(ViewIds.layout_defaultSmsApp).setOnClickListener {
            app.prefs.markFeatureSeen("defaultSmsApp")
            // Request code 2 returns to onActivityResult, which starts SyncService once the user
            // accepts.
            app.requestDefaultSmsApp(this, 2)
        }
        findViewById<LinearLayout>(ViewIds.layout_flights).setOnClickListener { openFlights(this) }

        findViewById<LinearLayout>(ViewIds.layout_lock).setOnClickListener {
            app.prefs.markFeatureSeen("lock")
            startActivity(Intent(this, SettingsLockActivity::class.java))
        }

        findViewById<LinearLayout>(ViewIds.layout_avatar).setOnClickListener {
            app.prefs.markFeatureSeen("avatar")
            startActivity(Intent(this, SettingsAvatarActivity::class.java))
        }

        // The SIM row is useful only with more than one active subscription. Otherwise it is
        // hidden and gets no click listener.
        if (app.activeSubscriptions.size > 1)
            findViewById<LinearLayout>(ViewIds.layout_sim).setOnClickListener {
                app.prefs.markFeatureSeen("sim")
                startActivity(Intent(this, SettingsSimActivity::class.java))
            }
        else
            findViewById<LinearLayout>(ViewIds.layout_sim).visibility = View.GONE


        // The statistics and app-list rows exist only when the application object is a
        // LauncherApp; for any other app both rows are hidden.
        if (app is LauncherApp) {

            findViewById<LinearLayout>(ViewIds.layout_chart).setOnClickListener {
                startActivity(Intent(this, LauncherStatsActivity::class.java))
            }

            findViewById<LinearLayout>(ViewIds.layout_apps).setOnClickListener {
                startActivity(Intent(this, AppListActivity::class.java))
            }
        }
        else {
            findViewById<LinearLayout>(ViewIds.layout_chart).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.layout_apps).visibility = View.GONE
        }

        findViewById<LinearLayout>(ViewIds.layout_notifications).setOnClickListener {
            startActivity(Intent(this, SettingsNotificationsActivity::class.java))
        }

        findViewById<LinearLayout>(ViewIds.layout_persistentNotification).visibility = View.GONE


        findViewById<Switch>(ViewIds.switch_quickReply).isChecked = app.prefs.isQuickReply()
        findViewById<LinearLayout>(ViewIds.layout_quickReply).setOnClickListener {
            // Writes the inverse of the current value, then reads the preference back, so the
            // switch reflects what the prefs report rather than a local toggle.
            app.prefs.getPrefs().edit().putBoolean("quickReply", !app.prefs.isQuickReply()).apply()
            findViewById<Switch>(ViewIds.switch_quickReply).isChecked = app.prefs.isQuickReply()
        }

        findViewById<Switch>(ViewIds.switch_deliveryReport).isChecked = app.prefs.isDeliveryReport()
        findViewById<LinearLayout>(ViewIds.layout_deliveryReport).setOnClickListener {
            // Same invert-then-reread pattern as quick reply, applied to delivery reports.
            app.prefs.getPrefs().edit().putBoolean("deliveryReport", !app.prefs.isDeliveryReport()).apply()
            findViewById<Switch>(ViewIds.switch_deliveryReport).isChecked = app.prefs.isDeliveryReport()
        }

        findViewById<LinearLayout>(ViewIds.layout_invite).setOnClickListener {

            // Shares an invitation text that embeds the app's URL, through the system chooser.
            Intent(Intent.ACTION_SEND).let { intent ->
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.chat_invitation_message,
                        getString(R.string.app_url)))
                startActivity(Intent.createChooser(intent, getString(R.string.settings_invite)))
            }
        }

        findViewById<LinearLayout>(ViewIds.layout_rate).setOnClickListener { openStore(this) }

        run {
            // i counts every child of the root, not only icon rows, so each icon's color depends
            // on its row's position in the root layout.
            var i = 0
            val root = findViewById<LinearLayout>(ViewIds.layout_root)
            while (i < root.childCount) {
                val w = root.getChildAt(i)

                // each row's icon gets the color resource following the previous row's
                if (w is LinearLayout && w.childCount > 0 && w.getChildAt(0) is ImageView) {
                    val iv = w.getChildAt(0)
                    ViewCompat.setBackgroundTintList(iv, ContextCompat.getColorStateList(this, R.color.chat_colour_0 + i))
                }
                i++
            }
        }

        // Marks that this screen has been shown at least once.
        app.prefs.getPrefs().edit().putBoolean("profileShown", true).apply()

    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the pending camera URI across recreation; onCreate reads it back.
        outState.putParcelable(KEY_CAMERA_URI, this.cameraUri)
    }

    override fun onResume() {
        super.onResume()

        // Rebuilding here picks up changes made on other screens, for example the lock feature
        // being marked seen, which drops the intruder page.
        setupBanners()

        // The default-SMS row disappears once the app holds that role.
        findViewById<LinearLayout>(ViewIds.layout_defaultSmsApp).visibility = if (app.isDefaultSmsApp) View.GONE else View.VISIBLE

        // Each badge hides once its key is marked seen, either by the row click or by the banner
        // page. Because this runs again on return from the opened screen, the badge is gone by
        // then.
        findViewById<TextView>(ViewIds.textView_defaultSmsApp_new).visibility = if (app.prefs.isFeatureSeen("defaultSmsApp")) View.GONE else View.VISIBLE
        findViewById<TextView>(ViewIds.textView_flights_new).visibility = if (app.prefs.isFeatureSeen("flights")) View.GONE else View.VISIBLE
        findViewById<TextView>(ViewIds.textView_lock_new).visibility = if (app.prefs.isFeatureSeen("lock")) View.GONE else View.VISIBLE
        findViewById<TextView>(ViewIds.textView_avatar_new).visibility = if (app.prefs.isFeatureSeen("avatar")) View.GONE else View.VISIBLE
        findViewById<TextView>(ViewIds.textView_sim_new).visibility = if (app.prefs.isFeatureSeen("sim")) View.GONE else View.VISIBLE

    }

    override fun onStart() {
        super.onStart()
        // Registration is tied to the visible lifecycle; it is paired with unregister in onStop.
        avatarDownloader?.register()
    }

    override fun onStop() {
        super.onStop()
        avatarDownloader?.unregister()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request code 4 is the camera permission request. The camera is launched only if the
        // permission is now granted, and this is checked with checkSelfPermission instead of
        // reading grantResults.
        if (requestCode == 4)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchCamera()
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dispatches on request codes. 1 is premium: rebuild the banners so the premium page
        // drops. 2 is default SMS. 3 is a gallery pick, whose URI arrives in data. 5 is the
        // camera: its URI comes from cameraUri, because a capture with EXTRA_OUTPUT need not
        // return data.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setupBanners()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            this.startService(Intent(this, SyncService::class.java))
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK && data?.data != null) {
            val fileUri = data.data!!
            // The task runs on the thread-pool executor, so it is not queued behind other
            // AsyncTasks on the default serial executor.
            AvatarSaveTask(this@ProfileActivity, fileUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            val fileUri = this.cameraUri
            if (fileUri != null)
                AvatarSaveTask(this@ProfileActivity, fileUri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Snaps the carousel so one item sits centered and stores that item's slot as the avatar
     * index. With selected = -1 it keeps the item nearest the center; otherwise it moves to the
     * given slot along the shorter way around the cycle of avatarCount items. It is called when
     * scrolling goes idle and when an avatar is tapped.
     */
    fun scrollToAvatar(selected: Int = -1) {
        val layoutManager = findViewById<RecyclerView>(ViewIds.recyclerView_avatars).layoutManager as LinearLayoutManager
        val avatarSizePx = this@ProfileActivity.resources.getDimension(R.dimen.avatarSize)

        // Starting at screenWidth lets any visible item closer than a full screen width win. d is
        // signed and is positive when the item's center lies right of the screen center.
        var bestDistance = this@ProfileActivity.screenWidth
        var bestIndex = -1
        var bestView: View? = null
        for (j in layoutManager.findFirstVisibleItemPosition().rangeTo(layoutManager.findLastVisibleItemPosition())) {
            val v = layoutManager.findViewByPosition(j)
            if (v != null) {
                val d = (v.left + avatarSizePx / 2).toInt() - this@ProfileActivity.screenWidth / 2
                if (abs(d) < abs(bestDistance)) {
                    bestDistance = d
                    bestIndex = j
                    bestView = v
                }
            }
        }

        // Example: avatarCount = 6, bestIndex = 601 (slot 1), selected = 5. Rounding down gives
        // 600, so target = 605 in the same cycle.
        val target = when (selected) {
            -1 -> bestIndex
            else -> bestIndex / avatarCount * avatarCount + selected
        }

        // Continuing the example: 605 - 601 = 4 > 6 / 2 = 3, so dir = -6 and the real target
        // becomes 599. That is still slot 5, reached two steps left instead of four steps right.
        var dir = 0
        if (target - bestIndex > avatarCount / 2)
            dir = -avatarCount
        else if (bestIndex - target > avatarCount / 2)
            dir = avatarCount

        // Persists only when some item was visible; (599) % 6 = 5 in the example.
        if (bestIndex != -1) {
            val avatarIndex = (target + dir) % avatarCount
            app.prefs.getPrefs().edit().putInt("avatarIndex", avatarIndex).apply()
            App.logAnalyticsEvent(this@ProfileActivity, App.AnalyticsEvent.ProfileImageChanged,
                    "index", app.prefs.getAvatarIndex().toString())
        }

        if (bestView != null) {
            // bestDistance centers the nearest item, and the slot difference adds whole steps,
            // each avatarSizePx wide. In the example, dx = bestDistance - 2 * avatarSizePx.
            val dx = bestDistance + ((target + dir - bestIndex) * avatarSizePx).toInt()
            findViewById<RecyclerView>(ViewIds.recyclerView_avatars).smoothScrollBy(dx, 0)
        }

    }

    /**
     * Kept as one instance so removeCallbacks in scheduleBannerSlide can cancel the pending post.
     */
    val bannerSlideRunnable = Runnable { advanceBanner(this) }

    /**
     * Builds the banner pages from a freshly inflated template, keeping only the pages whose
     * conditions hold, then installs a new pager adapter, page listener and dot adapter, all
     * sharing the local pages list. The pager is hidden when no page qualifies.
     */
    fun setupBanners() {
        // banner
        val bannerTemplate = layoutInflater.inflate(R.layout.list_item_profile_banner, null) as ViewGroup
        val pages = mutableListOf<View>()

        bannerTemplate.findViewById<ViewGroup>(R.id.layout_intruder).let {
            // A view can have only one parent, so each page is detached from the template before
            // the pager adds it.
            bannerTemplate.removeView(it)
            // The intruder page shows only with a front camera, no password used yet and the lock
            // feature not yet seen.
            if (SettingsLockActivity.hasFrontCamera() && !app.prefs.getPrefs().getBoolean("passwordUsed", false) && !app.prefs.isFeatureSeen("lock")) {
                pages.add(it)
                it.setOnClickListener {

                    app.prefs.markFeatureSeen("lock")
                    startActivity(Intent(this, SettingsLockActivity::class.java))
                }
            }
        }

        bannerTemplate.findViewById<ViewGroup>(R.id.layout_premium).let {
            bannerTemplate.removeView(it)
            if (!app.prefs.isPremium()) {
                pages.add(it)
                it.setOnClickListener {
                    startActivityForResult(Intent(this, PremiumActivity::class.java), 1)
                }
            }
        }

        bannerTemplate.findViewById<ViewGroup>(R.id.layout_flights).let {
            bannerTemplate.removeView(it)
            if (!app.prefs.isFeatureSeen("flights")) {
                pages.add(it)
                // Forces this page's background tint to a fixed opaque color.
                ViewCompat.setBackgroundTintList(it, ColorStateList.valueOf(0xff0099ff.toInt()))
                it.setOnClickListener {
                    openFlights(this)
                }
            }
        }

        findViewById<ViewPager>(ViewIds.viewPager_banners).visibility = if (!pages.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ViewPager>(ViewIds.viewPager_banners).adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any) = view == `object`
            override fun getCount() = pages.size
            // Pages are the prebuilt views themselves. instantiateItem attaches one and
            // destroyItem detaches it, so the same view is reused whenever the pager returns to
            // it.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val v = pages[position]
                container.addView(v)
                return v
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }
        // Each call (create, resume, premium result) replaces the listener of the call before.
        findViewById<ViewPager>(ViewIds.viewPager_banners).clearOnPageChangeListeners()
        findViewById<ViewPager>(ViewIds.viewPager_banners).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Redraws the dots for the new page and restarts the five-second timer, so a
                // manual swipe also delays the next automatic slide.
                findViewById<RecyclerView>(ViewIds.recyclerView_bannerDots).adapter?.notifyDataSetChanged()
                scheduleBannerSlide()
            }
        })

        findViewById<RecyclerView>(ViewIds.recyclerView_bannerDots).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.recyclerView_bannerDots).adapter = object : BannerAdapter(this) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = BannerDotHolder(this, parent, layoutInflater.inflate(R.layout.list_item_banner_dot, parent, false))
            override fun getItemCount() = pages.size
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // A dot is selected when its position equals the pager's current page.
                holder.itemView.isSelected = position == findViewById<ViewPager>(ViewIds.viewPager_banners).currentItem
            }
        }

        // Starts automatic sliding for the new adapter.
        scheduleBannerSlide()
    }

    /**
     * Keeps at most one pending slide, since any earlier post is removed first. It posts only when
     * there are at least two pages, with 5000 ms between slides.
     */
    fun scheduleBannerSlide() {
        findViewById<ViewPager>(ViewIds.viewPager_banners).apply {
            removeCallbacks(bannerSlideRunnable)
            if ((adapter?.count ?: 0) >= 2)
                postDelayed(bannerSlideRunnable, 5000)

        }
    }

    /**
     * Counts the avatar slots from the files present, then rebuilds the carousel adapter, the
     * download view and the camera button. With more than one slot, it also adds the scroll
     * listener that scales and snaps items, and starts centered on the stored avatar index. It is
     * called again after a download completes and after the custom picture is cleared.
     */
    fun setupAvatars() {
        if (screenWidth == 0) {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            screenWidth = size.x
        }

        avatarCount = 1
        // Counts consecutive files from profile00.png upward. If profile00 and profile01 exist but
        // profile02 does not, the loop stops at avatarCount = 3.
        while (File(filesDir, String.format(Locale.US, "profile%02d.png", avatarCount - 1)).exists())
            avatarCount++

        val dummy = resources.getDrawable(R.drawable.avatar).mutate()
        // Placeholder drawable for the download view, tinted with primaryDark. mutate keeps the
        // filter off other users of the same drawable.
        dummy.setColorFilter(PorterDuffColorFilter(
                ResourcesCompat.getColor(resources, R.color.primaryDark, null), PorterDuff.Mode.SRC_ATOP))
        avatarDownloader = ResourceDownloadView(findViewById<FrameLayout>(ViewIds.view_download),
                "avatars.zip", dummy, "", -1)
        // After the archive finishes downloading, the rebuild counts the new files.
        avatarDownloader?.onComplete = { setupAvatars() }
        WallpaperActivity.animateScale(findViewById<FrameLayout>(ViewIds.view_download).findViewById<View>(R.id.button_download), 1.1f, 1000L)
        findViewById<ImageButton>(ViewIds.button_camera).setOnClickListener { showAvatarDialog(this) }


        // Many copies of the cycle give the illusion of an endless carousel. With avatarCount = 5
        // there are 1000 items, and the list starts near item 500, leaving about 100 cycles each
        // way.
        val avatarItemCount = if (avatarCount == 1) 1 else 200 * avatarCount
        val avatarSizePx = this@ProfileActivity.resources.getDimension(R.dimen.avatarSize)

        findViewById<RecyclerView>(ViewIds.recyclerView_avatars).setHasFixedSize(true)


        val avatarLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(ViewIds.recyclerView_avatars).layoutManager = avatarLayoutManager
        findViewById<RecyclerView>(ViewIds.recyclerView_avatars).adapter = object : HeaderAdapter() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = ProfileHeaderHolder(this, parent, layoutInflater.inflate(R.layout.list_item_avatar, parent, false))

            override fun getItemCount() = avatarItemCount

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, j: Int) {
                val iv = holder.itemView.findViewById<ImageView>(R.id.imageView_avatar)
                // Any position maps to slot j % avatarCount, matching the slot numbering in
                // loadAvatar.
                loadAvatar(iv, j % avatarCount)
                // A lone slot is drawn at full size and gets no tap handler, since there is
                // nothing to scroll to.
                if (avatarCount == 1) {
                    iv.layoutParams.width = avatarSizePx.toInt()
                    iv.layoutParams.height = avatarSizePx.toInt()
                } else
                    iv.setOnClickListener { scrollToAvatar(j % avatarCount) }
            }
        }


        if (avatarCount > 1) {
            // Clearing first keeps repeated setupAvatars calls from stacking scroll listeners.
            findViewById<RecyclerView>(ViewIds.recyclerView_avatars).clearOnScrollListeners()
            findViewById<RecyclerView>(ViewIds.recyclerView_avatars).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Snaps to the nearest item once the user or a fling stops.
                        scrollToAvatar()
                    }
                }


                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    for (j in avatarLayoutManager.findFirstVisibleItemPosition().rangeTo(avatarLayoutManager.findLastVisibleItemPosition())) {
                        val v = avatarLayoutManager.findViewByPosition(j)
                        if (v != null) {
                            val iv = v.findViewById<View>(R.id.imageView_avatar)

                            val lp = iv.layoutParams
                            // Distance in pixels between the item's center and the screen center.
                            val d = abs((this@ProfileActivity.screenWidth / 2).toFloat() - (avatarSizePx / 2 + v.left))

                            // avatars shrink to two thirds of full size as they move away from the center
                            if (d >= avatarSizePx) {
                                lp.width = (avatarSizePx * 2 / 3).toInt()
                                lp.height = (avatarSizePx * 2 / 3).toInt()
                            } else {
                                // Linear from full size at d = 0 down to two thirds at d =
                                // avatarSizePx. For a 90 px avatar at d = 45, the size is (0.5 +
                                // 2) * 30 = 75 px.
                                lp.width = (((avatarSizePx - d) / avatarSizePx + 2) * avatarSizePx / 3).toInt()
                                lp.height = (((avatarSizePx - d) / avatarSizePx + 2) * avatarSizePx / 3).toInt()
                            }

                            iv.layoutParams = lp
                        }
                    }
                }
            })

            val visibleIndex = app.prefs.getAvatarIndex()
            val lm = findViewById<RecyclerView>(ViewIds.recyclerView_avatars).layoutManager
            if (lm is LinearLayoutManager)
                // Starts in the middle copy of the cycle at the stored slot. The offset places
                // that item's left edge so its center meets the screen center.
                lm.scrollToPositionWithOffset(avatarCount * 100 + visibleIndex, ((this@ProfileActivity.screenWidth - avatarSizePx) / 2).toInt())
        }
    }

    /**
     * Creates a new image file, exposes it through FileProvider, and asks a camera app to write
     * into it. The URI is stored before launch because onActivityResult for request 5 reads it
     * from cameraUri.
     */
    fun launchCamera() {
        val file = ImageFiles(this).newImageFile()

        this.cameraUri = FileProvider.getUriForFile(this, "com.sms.messenger.fileprovider",
                file)

        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri),
                5)

    }

    /** The banner pager's page dots (BannerDotHolder). */
    abstract class BannerAdapter(val activity: ProfileActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>()

    /** The avatar carousel at the head of the screen (ProfileHeaderHolder). */
    abstract class HeaderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>()

    companion object {

        /**
         * Opens the store listing through the market scheme. If no activity handles that scheme,
         * it falls back to the store's web page. The ratedApp flag is set after either launch
         * succeeds.
         */
        fun openStore(context: Context) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="+context.packageName))
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
            } catch (ex: ActivityNotFoundException) {
                context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="+context.packageName)))

            }

            App.from(context).prefs.getPrefs().edit().putBoolean("ratedApp", true).apply()
        }


        private fun openFlights(activity: ProfileActivity) {
            // Marking the feature seen removes both its badge and its banner page on the next
            // onResume.
            activity.app.prefs.markFeatureSeen("flights")
            activity.startActivity(Intent(activity, WebActivity::class.java).putExtra("com.soltetix.messenger.WebActivity.EXTRA_TITLE", activity.getString(R.string.settings_flights_title)).putExtra("com.soltetix.messenger.WebActivity.EXTRA_URL", "https://www.kiwi.com/deep?affilid=AFFILIATE_ID"))
        }

        /**
         * Moves the pager one page forward, wrapping from the last page to 0, unless the activity
         * is finishing or fewer than two pages exist. Setting currentItem also fires
         * onPageSelected, which reschedules too; removeCallbacks keeps the pending slides at one.
         */
        private fun advanceBanner(activity: ProfileActivity) {
            if (activity.isFinishing)
                return

            val count = activity.findViewById<ViewPager>(ViewIds.viewPager_banners).adapter?.count ?: return
            if (count < 2)
                return

            var next = activity.findViewById<ViewPager>(ViewIds.viewPager_banners).currentItem + 1
            if (next >= count)
                next = 0

            activity.findViewById<ViewPager>(ViewIds.viewPager_banners).currentItem = next
            activity.scheduleBannerSlide()
        }

        private fun showAvatarDialog(activity: ProfileActivity) {
            // The first action picks an image from the gallery under request code 3.
            // CameraPermissionRequest handles the camera path, whose permission result arrives as
            // request code 4.
            val dialog = AttachDialog(activity, {
                activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 3)
            }, CameraPermissionRequest(activity))
            // The clear option appears only when a custom profile.png exists. Deleting it and
            // rebuilding makes slot 0 fall back to the placeholder.
            if (File(activity.filesDir, "profile.png").exists()) {
                val clearAction = {
                    File(activity.filesDir, "profile.png").delete()
                    activity.setupAvatars()
                }
                val clearButton = dialog.clearButton
                clearButton.setOnClickListener(DismissClickListener(dialog, clearAction))
                clearButton.visibility = View.VISIBLE
            }
            dialog.show(dialog.view, true)
        }

        /**
         * Shows one slot's image, or the stored avatar index when index is -1. Slot 0 reads
         * profile.png and slot k reads profileNN.png with NN = k - 1. A missing file yields the
         * tinted placeholder.
         */
        fun loadAvatar(iv: ImageView, index: Int = -1) {
            val avatarIndex = if (index == -1) App.from(iv.context).prefs.getAvatarIndex() else index
            val f = File(
                iv.context.filesDir, if (avatarIndex > 0) String.format(Locale.US, "profile%02d.png", avatarIndex - 1) else "profile.png"
            )
            if (f.exists()) {
                // Clearing first makes setImageURI load the file again even when the URI equals
                // the current one, so a rewritten file at the same path is displayed.
                iv.setImageResource(0)
                iv.setImageURI(Uri.fromFile(f))
                // Removes any tint left by an earlier placeholder on a recycled view.
                iv.colorFilter = null
            } else {
                iv.setImageResource(R.drawable.avatar)
                iv.setColorFilter(ResourcesCompat.getColor(iv.resources, R.color.primaryDark, null), PorterDuff.Mode.SRC_ATOP)
            }
        }

        private const val KEY_CAMERA_URI = "ProfileActivity.KEY_CAMERA_URI"

    }

}
