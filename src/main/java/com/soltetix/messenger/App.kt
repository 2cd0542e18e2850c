/*
 * Hosts the process-wide state of the messenger and holds its logging helpers for Crashlytics,
 * Answers and Firebase. onCreate sets up crash reporting, analytics, remote config, the preference
 * store and the feature managers, then creates notification channels and starts the
 * local-notification scheduler. Activity lifecycle callbacks keep a count of started activities,
 * so the app can broadcast locally when it comes to the foreground or goes to the background and
 * can show the lock screen on return. Other code reaches this instance through App.from.
 */
package com.soltetix.messenger

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Telephony
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.messenger.core.BuildConfig
import app.core.PrefsStore
import app.achievement.AchievementManager
import app.ads.ui.ConversationContactCache
import app.ads.ui.NativeAdManager
import app.zalvinia.ZalviNiaFragment
import app.emoji.EmojiHelper
import app.syvaza.SyvazaFragment
import app.profile.TabFragment
import app.sticker.StickerManager
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.lock.PasswordActivity
import com.soltetix.messenger.main.ChatListFragment
import com.soltetix.messenger.main.ContactListFragment
import com.soltetix.messenger.main.MainActivity
import com.soltetix.messenger.premium.PremiumActivity
import com.soltetix.messenger.secretchat.SecretChat
import com.sms.mes.hands.R
import io.fabric.sdk.android.Fabric
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Managers are lateinit and assigned once in onCreate, so any access before onCreate has run
 * throws UninitializedPropertyAccessException.
 */
open class App : MultiDexApplication() {

    /**
     * Each constant's name is sent as the event name by logAnalyticsEvent, so renaming a constant
     * changes what the analytics backends record.
     */
    enum class AnalyticsEvent {
        DefaultSmsApp,

        // Tabs
        TabChats,
        TabContacts,
        TabGamification,
        TabAirMessaging,
        TabSyvaza,

        // Searches
        SearchChats,
        SearchContacts,

        // Messaging
        SmsSent,
        SmsReceived,
        MmsSent,
        MmsReceived,

        // Chat settings
        ChatColorChanged,
        WallpaperSet,
        WallpaperColourSet,
        WallpaperReset,

        // Call
        DialNumber,
        DialNumberToolbar,

        // Chat
        ChatKeyboardOpen,
        ChatEmojiOpen,
        ChatStickerOpen,

        // Launcher
        TabLauncherStats,
        LauncherSmsSent,
        LauncherStatsClear,

        // Sticker
        StickerSent,

        WalkingModeActivated,
        WalkingModeFlash,

        // Secret chat
        SecretChat,

        // Favourite
        FavouriteMsg,
        FavouriteOpened,

        // Speech to text
        SpeechToText,

        LockEmoji,
        LockNumeric,
        LockOff,
        LockIntruder,

        // Premium
        PremiumSaleShow,
        PremiumSalePurchase,
        PremiumSalePurchased,
        PremiumSaleCancel,
        FreeMonthClick,
        FreeMonthActivated,
        DailyGift2x,
        DailyGiftSend,

        // General
        RateUsFromDialog,
        VoiceSearch,
        PersistentNotificationDisable,
        UpdateNewVersion,
        NoInternetWifi,
        NoInternetMobile,

        // Contacts
        AddContact,

        PremiumInvite,
        ResDownloading,
        ResDownloaded,
        ProfileImageChanged,
        ZalviNiaSearch,

        ZalviNiaFailed
    }

    companion object {
        /**
         * Formats dates as eight digits with no separators, year then month then day.
         */
        val DATE_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)

        @JvmStatic
        fun from(context: Context): App {
            // Throws ClassCastException if the application context is not an App.
            return context.applicationContext as App
        }

        @JvmStatic
        fun logEvent(context: Context, name: String, vararg data: String?) {
            val actionEvent = CustomEvent(name)
            val firebaseBundle = Bundle()
            var i = 0
            while (i < data.size) {
                actionEvent.putCustomAttribute(data[i], data[i + 1])
                firebaseBundle.putString(data[i], data[i + 1])
                i += 2
            }
            Answers.getInstance().logCustom(actionEvent)
            val firebaseAnalytics = from(context).analytics
            // analytics is null when Firebase was not set up in onCreate, and then only Answers
            // records the event.
            firebaseAnalytics?.logEvent(name, firebaseBundle)
        }

        @JvmStatic
        fun logAnalyticsEvent(context: Context, event: AnalyticsEvent, vararg data: String?) {
            logEvent(context, event.name, *data)
        }

        @JvmStatic
        fun logDebug(classAndMethod: String, message: String) {
            // The logcat tag is "xxx" plus classAndMethod. The Crashlytics log line is kept with
            // later crash reports.
            Log.d("xxx$classAndMethod", message)
            Crashlytics.log("$classAndMethod: $message")
        }

        @JvmStatic
        fun logError(classAndMethod: String, th: Throwable) {
            Log.w("xxx$classAndMethod", "", th)
            Crashlytics.logException(th)
        }

        /**
         * Any action other than boot-completed is ignored. The service is started through
         * startForegroundService so the start is allowed from the background on newer platforms.
         */
        class BootReceiver : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                    ContextCompat.startForegroundService(context, Intent(context, DelayedSendService::class.java))
                }
            }
        }
    }

    lateinit var prefs: PrefsStore
        private set
    lateinit var conversationContactCache: ConversationContactCache
        private set
    lateinit var gamification: AchievementManager
        private set
    lateinit var stickerManager: StickerManager
    /**
     * Unlike its neighbours, stickerManager has a public setter, so code outside this class can
     * replace the instance built by initStickerManager.
     */
    lateinit var nativeAdManager: NativeAdManager
        private set
    lateinit var secretChat: SecretChat
        private set
    lateinit var emojiHelper: EmojiHelper
        private set

    /**
     * Counts started activities other than SplashActivity. It goes up immediately in
     * onActivityStarted and down one second after onActivityStopped, and onAppBackgrounded resets
     * it to zero.
     */
    var foregroundCount = 0

    lateinit var remoteConfig: FirebaseRemoteConfig
        private set
    /**
     * These hold which activity subclasses to use. A subclass of App can swap them in instead of
     * the defaults.
     */
    var mainActivityClass: Class<out MainActivity> = MainActivity::class.java
    var chatActivityClass: Class<out ChatActivity> = ChatActivity::class.java

    val contactPermissions: List<String>
        get() = listOf(Manifest.permission.READ_CONTACTS)

    val phonePermissions: List<String>
        get() = if (isDefaultSmsApp) {
            listOf(Manifest.permission.READ_PHONE_STATE)
        } else {
            emptyList()
        }

    val smsPermissions: List<String>
        get() {
            val smsPermissions = mutableListOf(
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS
            )
            // Below Marshmallow WRITE_SMS is added as a raw string. For example, on API 22 as the
            // default SMS app, allPermissions holds six entries.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                smsPermissions.add("android.permission.WRITE_SMS")
            }
            return smsPermissions
        }

    val allPermissions: List<String>
        get() = listOf(smsPermissions, contactPermissions, phonePermissions).flatten()

    val hasAllPermissions: Boolean
        get() = allPermissions.none { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

    val activeSubscriptions: List<SubscriptionInfo>
        get() {
            val subscriptions = mutableListOf<SubscriptionInfo>()
            // The result is empty below API 22, without READ_PHONE_STATE, or when the manager or
            // its list is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val hasPermission = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
                if (hasPermission) {
                    val subscriptionManager = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                    subscriptions.addAll(subscriptionManager?.activeSubscriptionInfoList ?: emptyList())
                }
            }
            return subscriptions
        }

    val isDefaultSmsApp: Boolean
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            packageName == Telephony.Sms.getDefaultSmsPackage(this)
        } else {
            getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_SMS) ?: false
        }

    val isOnline: Boolean
        get() {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            // There is no active network when activeNetworkInfo returns null, and that reads as
            // offline.
            return activeNetwork?.isConnected ?: false
        }

    /**
     * The tabs are created once with the App and shared for the life of the process. Their order
     * is chat list, contacts, ZalviNia, then Syvaza appended last.
     */
    val fragments = mutableListOf<TabFragment>(
        ChatListFragment(),
        ContactListFragment(),
        ZalviNiaFragment()
    ).apply {
        add(SyvazaFragment())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Achievements are reloaded after every configuration change. This relies on gamification
        // already being set by onCreate.
        gamification.loadAchievements(this)
    }

    /**
     * This stays null when BuildConfig.FIREBASE is null or when FirebaseAnalytics.getInstance
     * throws.
     */
    var analytics: FirebaseAnalytics? = null
        private set

    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)

        // Fabric is started before anything calls logError, because that helper writes to
        // Crashlytics.
        Fabric.with(this, Crashlytics(), Answers())

        if (BuildConfig.FIREBASE != null) {
            try {
                analytics = FirebaseAnalytics.getInstance(this)
            } catch (e: Exception) {
                logError("App.onCreate (firebaseAnalytics)", e)
            }
        }

        try {
            remoteConfig = FirebaseRemoteConfig.getInstance()
            // Remote config fetches at most once per 3600 seconds, which is one hour. Until a
            // fetch succeeds, values come from the bundled XML defaults.
            remoteConfig.setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder().apply { setMinimumFetchIntervalInSeconds(3600L) }.build())
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        } catch (e: Exception) {
            logError("App.onCreate (remoteConfig)", e)
        }

        // prefs is built before the managers because ConversationContactCache takes it. The
        // lifecycle callbacks registered below also read it.
        prefs = PrefsStore(getSharedPreferences("", Context.MODE_PRIVATE))
        conversationContactCache = ConversationContactCache(this, prefs)
        gamification = AchievementManager(this)
        initStickerManager()
        nativeAdManager = NativeAdManager(this)
        secretChat = SecretChat(this)
        emojiHelper = EmojiHelper(this)

        // Any dynamic launcher shortcuts are cleared on every process start.
        ShortcutManagerCompat.removeAllDynamicShortcuts(this)

        // foreground/background detection
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                if (activity is SplashActivity) return
                // The foreground broadcast and the lock screen run only on the transition from
                // zero started activities. Moving between activities inside the app keeps the
                // count above zero, because the decrement of the stopped activity is delayed.
                if (foregroundCount == 0) {
                    LocalBroadcastManager.getInstance(this@App).sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_FOREGROUNDED"))

                    // A stored password is cleared whenever the app is not the default SMS app.
                    if (!isDefaultSmsApp && prefs.password != null)
                        prefs.setPassword(null)

                    activity?.let {
                        PasswordActivity.LAUNCHER.start(it)
                    }
                }
                foregroundCount++
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                if (activity is SplashActivity) return
                // The one-second delay lets the next activity start before this one counts as
                // stopped. The >0 check keeps a pending decrement from going negative after
                // onAppBackgrounded has reset the count.
                Handler().postDelayed({
                    if (foregroundCount > 0) {
                        foregroundCount--
                        if (foregroundCount == 0) {
                            LocalBroadcastManager.getInstance(this@App).sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_BACKGROUNDED"))
                        }
                    }
                }, 1000)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // These four channels are requested from API 24, but createNotificationChannel only
            // acts on API 26 and later.
            createNotificationChannel("sms", R.string.notification_sms_channelName, R.string.notification_sms_channelDescription, NotificationManagerCompat.IMPORTANCE_HIGH)
            createNotificationChannel("reminder", R.string.notification_reminder_channelName, R.string.notification_reminder_channelDescription, NotificationManager.IMPORTANCE_DEFAULT)
            createNotificationChannel("notification", R.string.notification_notification_channelName, R.string.notification_notification_channelDescription, NotificationManagerCompat.IMPORTANCE_HIGH)
            createNotificationChannel("persistent", R.string.notification_persistent_channelName, R.string.notification_persistent_channelDescription, NotificationManagerCompat.IMPORTANCE_LOW)
        }

        updateBadge()
        PremiumActivity.init(this)

        // onFirstStart runs only while the stored start count is zero. onAppStart runs on every
        // process start.
        LocalNotificationReceiver.Scheduler.let {
            if (prefs.getAppStartCount() == 0) {
                it.onFirstStart(this)
            }
            it.onAppStart(this)
        }

        ResourceDownloadService.checkResourceUpdates(this)
    }

    private fun initStickerManager() {
        stickerManager = StickerManager(this)
    }

    fun updateBadge() {
        NotificationManagerCompat.from(this).apply {
            // Cancels whatever notification was posted with id 30.
            cancel(30)
        }
    }

    fun onAppBackgrounded(activity: Activity) {
        // Finishes every activity in this task's affinity and sets the count straight to zero. It
        // sends the background broadcast at once instead of waiting for the delayed decrements.
        ActivityCompat.finishAffinity(activity)
        foregroundCount = 0
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.soltetix.messenger.ACTION_APP_BACKGROUNDED"))
    }

    /**
     * The outcome arrives in the activity's onActivityResult under requestCode. Any exception,
     * including a null role intent when RoleManager is missing, is logged at debug level and
     * swallowed.
     */
    fun requestDefaultSmsApp(activity: Activity, requestCode: Int) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                activity.startActivityForResult(
                    Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                        .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName),
                    requestCode
                )
            } else {
                activity.startActivityForResult(
                    getSystemService(RoleManager::class.java)?.createRequestRoleIntent(RoleManager.ROLE_SMS),
                    requestCode
                )
            }
        } catch (e: Exception) {
            logDebug("App.requestDefaultSmsApp", e.toString())
        }
    }

    open fun createNotificationChannel(channelId: String, channelName: Int, channelDescription: Int, importance: Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(channelId, getString(channelName), importance).apply {
                description = getString(channelDescription)
                // Only HIGH and DEFAULT importance channels get lights, vibration, a badge and
                // public lock-screen visibility. For example "sms" and "reminder" get these, while
                // "persistent" at LOW gets only a name and a description.
                if (importance >= NotificationManagerCompat.IMPORTANCE_DEFAULT) {
                    enableLights(true)
                    enableVibration(true)
                    setShowBadge(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            }.also {
                notificationManager.createNotificationChannel(it)
            }
        }
    }

}
