package driver

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import android.speech.RecognizerIntent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import com.soltetix.messenger.WapDeliverReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import device.Cameras
import device.SoftKeyboard
import device.Phone
import device.Pdu
import resources.ResourceServer
import java.io.File
import java.time.Duration

/**
 * The host's part of a run: Robolectric plays Android, this class plays the person and the phone.
 * It reads a plain text script of steps (-Dscript=FILE) and prints what each step did and what came
 * back: activities started and finished, services started, SMS/MMS sent, notifications posted.
 * Run: `mvn -B -q test -Dtest=AppDriver -Dscript=driver/demo.txt` (see README).
 */
@RunWith(PhoneClockRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the app's process starts after the phone's other apps are installed (the `app` steps)
@LazyApplication(LazyApplication.LazyLoad.ON)
// the app's own code and the phone's message store read the phone's clock (the one `idle` moves), not the host's
@Config(shadows = [Cameras::class, SoftKeyboard::class], instrumentedPackages = ["com.soltetix.", "app.", "net.http.", "device.SystemMessageStore"])
class AppDriver {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int) { var stopped = false }
    private val stack = ArrayList<Screen>()
    private val current: Activity? get() = stack.lastOrNull()?.controller?.get()
    /** The notification shade: what each shown notification (by tag and id) was when last printed. */
    private val shade = HashMap<String, Notification>()
    private var pendingOutside: Triple<Activity, Intent, Int>? = null
    private var focused: View? = null
    /** What the carrier hands over when the app downloads an MMS, by its content location. */
    private val mmsc = HashMap<String, ByteArray>()
    private var mmsCount = 0
    private var clip: CharSequence? = null

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("give the script: -Dscript=FILE")).readLines().map { it.trim() }
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        script.filter { it.startsWith("app ") }.forEach { installApp(it.split(Regex("\\s+"), 3)) }
        DeviceStore.register()
        // sounds (the alarm, level-up) play silently: every media file is known, with no content
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo() }
        // the outside servers' stand-ins on this machine: the resource server serves its files,
        // nothing answers for receipts (so every purchase check is refused)
        val resources = ResourceServer(File("stubs/resources/files"))
        System.setProperty("resources.baseUrl", resources.baseUrl)
        System.setProperty("receipts.url", "http://127.0.0.1:9/inapp/")
        for (line in script) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                step(line)
                settle()
            } catch (e: Throwable) {
                println("  ! ${e.javaClass.simpleName}: ${e.message}")
                e.printStackTrace(System.out)
            }
        }
    }

    private fun step(line: String) {
        val words = line.split(Regex("\\s+"), 3)
        val arg1 = words.getOrNull(1)
        val rest = words.getOrNull(2)
        val text = line.substringAfter(' ', "")
        when (words[0]) {
            "start" -> start(arg1, rest)
            "click" -> byId(arg1!!)?.let { tap(it, false) }
            "longclick" -> (byId(arg1!!, quiet = true) ?: byText(text))?.let { tap(it, true) }
            "tap" -> byText(text)?.let { tap(it, false) }
            "cell" -> cell(arg1!!, rest!!.toInt())
            "tab" -> ((find { it is TabLayout } as TabLayout?)?.getChildAt(0) as ViewGroup?)?.getChildAt(arg1!!.toInt())?.let { tap(it, false) } ?: println("  no tab $arg1")
            "menu" -> menu(arg1!!)
            "type" -> byId(arg1!!)?.let { field -> press(field) { (field as EditText).setText(rest ?: ""); field.setSelection(field.length()) } }
            "back" -> back()
            "home" -> stack.lastOrNull()?.let { it.controller.pause().stop(); it.stopped = true; println("  -> the home screen") }
            "grant" -> grant()
            "pick" -> pick(text)
            "sms" -> sms(arg1!!, rest ?: "")
            "mms" -> mms(arg1!!, rest ?: "")
            "wap" -> wap(File(arg1!!).readBytes())
            "contact" -> DeviceStore.addContact(text.substringBeforeLast(' '), text.substringAfterLast(' '))
            "sim" -> sims(arg1!!.toInt())
            "app" -> println("  -> $arg1 ($rest) was installed before the app started")
            "map" -> map(arg1!!.toDouble(), rest!!.toDouble())
            "idle" -> idle(arg1!!.toLong())
            "notification" -> tapNotification(text)
            "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)).also { println("  -> BOOT_COMPLETED") }
            "dump" -> dump()
            "shot" -> shot(File(arg1!!))
            else -> println("  ? unknown step")
        }
    }

    /** `start` opens the launcher activity, or brings the app back from the home screen; `start CLASS [ACTION [DATA]]` a named one. */
    private fun start(className: String?, rest: String?) {
        stack.lastOrNull()?.takeIf { className == null && it.stopped }?.let {
            it.controller.restart().resume(); it.stopped = false
            return println("  -> back to ${it.controller.get().javaClass.simpleName}")
        }
        val intent = if (className == null) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent().setClassName(app, className).apply {
                rest?.split(' ', limit = 2)?.let { action = it[0]; it.getOrNull(1)?.let { d -> data = Uri.parse(d) } }
            }
        }
        open(intent, -1)
    }

    private fun open(intent: Intent, requestCode: Int) {
        val info = app.packageManager.resolveActivity(intent, 0)
        val name = intent.component?.className ?: info?.activityInfo?.name
        if (name == null || (intent.component == null && info?.activityInfo?.packageName != app.packageName)) {
            println("  -> intent to another app: $intent ${intent.extras?.keySet()?.joinToString() ?: ""}")
            if (requestCode >= 0) pendingOutside = Triple(current!!, intent, requestCode)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        println("  -> activity started: ${cls.simpleName} ${intent.data ?: ""}")
        val below = stack.lastOrNull()?.apply { controller.pause() }
        val screen = Screen(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode)
        stack.add(screen)
        // a screen that fills the display stops the one under it; a translucent or floating one does not
        val style = screen.controller.get().obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating))
        if (below != null && !below.stopped && !style.getBoolean(0, false) && !style.getBoolean(1, false)) { below.controller.stop(); below.stopped = true }
        style.recycle()
    }

    /** Follows what the last step set off until nothing more happens. */
    private fun settle() {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            var moved = false
            val top = current
            // Robolectric keeps each start in two lists (with and without its request code): take
            // it from the first and drain both
            val started = top?.let { shadowOf(it).nextStartedActivityForResult }
            val plain = shadowOf(app).nextStartedActivity
            if (top != null) while (shadowOf(top).nextStartedActivityForResult != null) continue
            while (shadowOf(app).nextStartedActivity != null) continue
            if (started != null) {
                open(started.intent, started.requestCode); moved = true
            } else if (plain != null) {
                open(plain, -1); moved = true
            }
            shadowOf(app).nextStartedService?.let { startService(it); moved = true }
            if (top != null && top.isFinishing && stack.lastOrNull()?.controller?.get() === top) {
                // a start it made after the lists above were read (it finished on its way out)
                val late = shadowOf(top).nextStartedActivityForResult
                while (shadowOf(app).nextStartedActivity != null) continue
                val done = stack.removeAt(stack.size - 1)
                val code = shadowOf(top).resultCode
                val data = shadowOf(top).resultIntent
                done.controller.pause()
                println("  <- ${top.javaClass.simpleName} finished (result $code)")
                stack.lastOrNull()?.let { below ->
                    if (below.stopped) below.controller.restart()
                    below.stopped = false
                    if (done.requestCode >= 0) shadowOf(below.controller.get()).receiveResult(done.intent, code, data)
                    below.controller.resume()
                }
                done.controller.stop().destroy()
                late?.let { open(it.intent, it.requestCode) }
                moved = true
            }
            if (report()) moved = true
            if (!moved) return frame()
        }
    }

    /** The display shows a frame of each window (scrolling that moves on as it is drawn, a pager's, goes on), and the top one has the focus. */
    private fun frame() {
        windows().filter { it.width > 0 && it.height > 0 }.forEach { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        shadowOf(Looper.getMainLooper()).idle()
        focus()
    }

    /** The topmost window that takes keys has the window focus, as the window manager gives it. */
    private fun focus() {
        // Robolectric's activity tells as its focused view only what it is told
        current?.let { shadowOf(it).setCurrentFocus(it.window.decorView.findFocus()) }
        val top = windows().firstOrNull { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
        if (top === focused) return
        focused?.viewRootImpl?.let { Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(false) }
        top?.viewRootImpl?.let { Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(true) }
        focused = top
    }

    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return
        println("  -> service started: ${name.substringAfterLast('.')} ${intent.action ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out android.app.Service>
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    }

    /**
     * Prints SMS/MMS that went out and notifications that came up since the last step; the network
     * answers each as a carrier would. True when it answered something.
     */
    private fun report(): Boolean {
        var answered = false
        val subscriptions = app.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList?.map { it.subscriptionId } ?: emptyList()
        for (sms in (listOf(SmsManager.getDefault()) + subscriptions.map { SmsManager.getSmsManagerForSubscriptionId(it) }).distinct().map { shadowOf(it) }) {
            sms.lastSentTextMessageParams?.let { sent(it.destinationAddress, it.text, listOf(it.sentIntent), listOf(it.deliveryIntent)); sms.clearLastSentTextMessageParams(); answered = true }
            sms.lastSentMultipartTextMessageParams?.let { sent(it.destinationAddress, it.parts.joinToString(""), it.sentIntents, it.deliveryIntents); sms.clearLastSentMultipartTextMessageParams(); answered = true }
            sms.lastSentMultimediaMessageParams?.let {
                sms.clearLastSentMultimediaMessageParams(); answered = true
                // an M-NotifyResp.ind only tells the carrier that a download is done
                val type = app.contentResolver.openInputStream(it.contentUri)?.use { s -> s.readNBytes(2).getOrNull(1) }
                println(if (type == 0x83.toByte()) "  -> MMS NotifyResp.ind sent" else "  -> MMS sent: ${it.contentUri}")
                it.sentIntent?.send(app, Activity.RESULT_OK, Intent().putExtra(SmsManager.EXTRA_MMS_DATA, Pdu.mmsSendConf("M${++mmsCount}")))
            }
            sms.lastDownloadedMultimediaMessageParams?.let {
                sms.clearLastDownloadedMultimediaMessageParams(); answered = true
                println("  -> MMS download: ${it.locationUrl}")
                // the carrier writes the message where the download was asked to go
                mmsc.remove(it.locationUrl)?.let { conf -> app.contentResolver.openOutputStream(it.contentUri)!!.use { s -> s.write(conf) } }
                it.downloadedIntent?.send(app, Activity.RESULT_OK, null)
            }
        }
        val shown = app.getSystemService(NotificationManager::class.java).activeNotifications
        shown.filter { shade["${it.tag}:${it.id}"] !== it.notification }.forEach { println("  -> notification: ${label(it.notification)}") }
        shade.clear()
        shown.associateTo(shade) { "${it.tag}:${it.id}" to it.notification }
        app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text.takeIf { it != clip }?.let { clip = it; println("  -> clipboard: $it") }
        return answered
    }

    private fun label(n: Notification) = "${n.extras.getCharSequence(Notification.EXTRA_TITLE) ?: ""} ${n.extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}"

    /** `notification TEXT`: a finger on the shown notification whose title or text holds TEXT; an auto-cancel one goes away. */
    private fun tapNotification(text: String) {
        val nm = app.getSystemService(NotificationManager::class.java)
        val tapped = nm.activeNotifications.firstOrNull { label(it.notification).contains(text, ignoreCase = true) } ?: return println("  no notification \"$text\"")
        println("  -> notification tapped: ${label(tapped.notification)}")
        tapped.notification.contentIntent?.send()
        if (tapped.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(tapped.tag, tapped.id)
    }

    /** The network took the SMS: each part's sent intent gets RESULT_OK, and each delivery report asked for comes. */
    private fun sent(to: String, text: String, sent: List<PendingIntent?>?, delivery: List<PendingIntent?>?) {
        println("  -> SMS sent to $to: $text")
        sent?.filterNotNull()?.forEach { it.send(app, Activity.RESULT_OK, null) }
        delivery?.filterNotNull()?.forEach {
            it.send(app, Activity.RESULT_OK, Intent().putExtra("pdu", Pdu.statusReport(to, ShadowSystem.currentTimeMillis())).putExtra("format", "3gpp"))
            println("  -> delivery report from $to")
        }
    }

    /** Grants every permission of the manifest and the SMS role, and answers what was waiting for them. */
    private fun grant() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        val permissions = info.requestedPermissions ?: emptyArray()
        shadowOf(app).grantPermissions(*permissions)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        println("  -> ${permissions.size} permissions and the SMS role granted")
        pendingOutside?.let { (activity, intent, _) ->
            pendingOutside = null
            shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null)
        }
        current?.let { activity ->
            shadowOf(activity).lastRequestedPermission?.let {
                activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
            }
        }
    }

    /**
     * The other app asked (gallery, camera, contacts, speech) answers RESULT_OK: the camera writes the
     * file into the EXTRA_OUTPUT it was given; the contact picker gives the named contact's URI; the
     * speech recognizer the text; the others the URI, or a file's.
     */
    private fun pick(what: String) {
        val (activity, intent, _) = pendingOutside ?: return println("  nothing waits for a pick")
        pendingOutside = null
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val result = when {
            output != null -> null.also { app.contentResolver.openOutputStream(output)!!.use { it.write(File(what).readBytes()) } }
            intent.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH -> Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(what))
            what.contains(':') -> Intent().setData(Uri.parse(what))
            intent.data?.authority == ContactsContract.AUTHORITY -> Intent().setData(DeviceStore.contactUri(what) ?: return println("  no contact $what"))
            else -> Intent().setData(Uri.fromFile(File(what).absoluteFile))
        }
        println("  -> RESULT_OK ${result?.data ?: output ?: what}")
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result)
    }

    /** A real SMS_DELIVER broadcast, its PDU built from the text as a network would deliver it. */
    private fun sms(from: String, text: String) {
        Phone.deliverSms(from, text, ShadowSystem.currentTimeMillis())
        println("  -> SMS_DELIVER from $from")
    }

    /** `mms FROM TEXT [IMAGEFILE]`: the carrier keeps the message and pushes its M-Notification.ind. */
    private fun mms(from: String, rest: String) {
        val image = rest.substringAfterLast(' ').takeIf { ' ' in rest && File(it).isFile }?.let { File(it) }
        val location = "http://mmsc.example/mms/${++mmsCount}"
        val conf = Pdu.mmsRetrieve(from, ShadowSystem.currentTimeMillis(), if (image == null) rest else rest.substringBeforeLast(' '), image?.readBytes(), image?.extension?.replace("jpg", "jpeg"))
        mmsc[location] = conf
        wap(Pdu.mmsNotification(from, location, conf.size))
    }

    private fun wap(data: ByteArray) {
        val intent = Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setComponent(ComponentName(app, WapDeliverReceiver::class.java))
            .setType("application/vnd.wap.mms-message").putExtra("data", data).putExtra("transactionId", 0)
        app.sendBroadcast(intent)
        println("  -> WAP_PUSH_DELIVER (${data.size} bytes)")
    }

    /** `sim N`: the phone has N active SIMs. */
    private fun sims(n: Int) {
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList((1..n).map {
            SubscriptionInfoBuilder.newBuilder().setId(it).setSimSlotIndex(it - 1).setDisplayName("SIM $it").buildSubscriptionInfo()
        })
        println("  -> $n active SIMs")
    }

    /** `app PACKAGE LABEL`: another app on the phone that receives shared text. */
    private fun installApp(words: List<String>) {
        val pm = ((RuntimeEnvironment.getActivityThread() as android.app.ActivityThread).systemContext as Context).packageManager
        val info = ApplicationInfo().apply { packageName = words[1]; nonLocalizedLabel = words.getOrNull(2) ?: words[1] }
        shadowOf(pm).installPackage(PackageInfo().apply { packageName = info.packageName; applicationInfo = info })
        shadowOf(pm).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = info.packageName; name = "${info.packageName}.Share"; applicationInfo = info } })
    }

    /** `map LAT LNG`: pans the shown map until its camera rests there. */
    private fun map(lat: Double, lng: Double) {
        val fragments = (current as? FragmentActivity)?.supportFragmentManager?.fragments ?: emptyList()
        val map = (fragments + fragments.flatMap { it.childFragmentManager.fragments }).filterIsInstance<maps.MapFragment>().firstOrNull()
        map?.pan(LatLng(lat, lng)) ?: println("  no map shown")
    }

    /**
     * The clock moves in steps, and work on other threads gets half that time for real: steps of
     * 100 ms for the first ten seconds, then of a minute. Alarms the app set go off when their time
     * has passed.
     */
    private fun idle(ms: Long) {
        var passed = 0L
        while (passed < ms) {
            val step = minOf(ms - passed, if (passed < 10_000) 100 else 60_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            passed += step
            Thread.sleep(50)
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            alarms.scheduledAlarms.filter { it.triggerAtMs <= if (it.type <= AlarmManager.RTC) ShadowSystem.currentTimeMillis() else SystemClock.elapsedRealtime() }.forEach {
                println("  -> alarm: ${it.operation?.let { shadowOf(it).savedIntent } ?: it}")
                alarms.fireAlarm(it)
            }
            settle()
        }
    }

    /** The shown windows of the current screen, topmost first: its dialogs and popups, then its own. */
    private fun windows(): List<View> {
        val decor = current?.window?.decorView ?: return emptyList()
        val all = WindowManagerGlobal.getInstance().windowViews
        fun owner(v: View) = generateSequence(v.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity }
        return all.filter { it !== decor && it.isShown && (all.indexOf(it) > all.indexOf(decor) || owner(it) === current) }.reversed() + decor
    }

    /** Every shown view under v, v first. */
    private fun walk(v: View): Sequence<View> = if (!v.isShown) emptySequence() else sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(walk(v.getChildAt(i)))
    }

    /** The windows a finger reaches: down from the top to the first that keeps touches from those under it (a dialog, the screen). */
    private fun reachable(): List<View> = windows().let { all ->
        all.take(all.indexOfFirst { (it.layoutParams as WindowManager.LayoutParams).flags and (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0 } + 1)
    }

    /** The first shown view that passes, in the topmost window that has one; one on the screen before one scrolled out of it. */
    private fun find(test: (View) -> Boolean): View? = reachable().firstNotNullOfOrNull { w ->
        walk(w).filter(test).let { found -> found.firstOrNull { it.getGlobalVisibleRect(Rect()) } ?: found.firstOrNull() }
    }

    private fun byId(idName: String, quiet: Boolean = false): View? {
        val id = app.resources.getIdentifier(idName, "id", app.packageName).takeIf { it != 0 }
        return find { it.id == id } ?: null.also {
            if (quiet) return@also
            val v = id?.let { windows().firstNotNullOfOrNull { w -> w.findViewById<View>(it) } }
            println("  " + when { v == null -> "no view $idName on ${current?.javaClass?.simpleName}"; v.isShown -> "$idName is under a dialog: nothing happens"; else -> "$idName is hidden: nothing happens" })
        }
    }

    private fun byText(text: String): View? {
        fun label(v: View) = ((v as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: v.contentDescription)?.toString()
        return find { label(it) == text } ?: find { label(it)?.contains(text, ignoreCase = true) == true } ?: null.also { println("  no shown text \"$text\"") }
    }

    /** A finger on v: its nearest clickable parent takes it, or the AdapterView it is an item of. */
    private fun tap(v: View, long: Boolean) {
        var t = v
        while (true) {
            if (if (long) t.isLongClickable else t.isClickable) return press(t) { if (long) t.performLongClick() else t.performClick() }
            val parent = t.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(t)
                val id = parent.getItemIdAtPosition(position)
                return press(t) { if (long) parent.onItemLongClickListener?.onItemLongClick(parent, t, position, id) else parent.performItemClick(t, position, id) }
            }
            t = parent as? View ?: return println("  nothing to ${if (long) "long-" else ""}tap there")
        }
    }

    /** Only what a finger can do: a disabled view takes no touch; an edit field gets the focus; a touch lasts a moment. */
    private fun press(v: View, action: () -> Unit) {
        if (!v.isEnabled) return println("  ${name(v) ?: (v as? TextView)?.text ?: v.javaClass.simpleName} is disabled: nothing happens")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (v is EditText) v.requestFocus()
        action()
    }

    /** `cell LIST N`: a finger on the Nth cell of a list or grid, scrolled into view first. */
    private fun cell(idName: String, n: Int) {
        val list = byId(idName) ?: return
        val cell = when (list) {
            is AdapterView<*> -> {
                if (n !in list.firstVisiblePosition..list.lastVisiblePosition) list.setSelection(n)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                list.getChildAt(n - list.firstVisiblePosition)
            }
            is RecyclerView -> {
                if (list.findViewHolderForAdapterPosition(n) == null) list.scrollToPosition(n)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                list.findViewHolderForAdapterPosition(n)?.itemView?.let { item -> if (item.isClickable) item else walk(item).firstOrNull { it.isClickable } ?: item }
            }
            else -> (list as? ViewGroup)?.getChildAt(n)
        }
        cell?.let { tap(it, false) } ?: println("  no cell $n in $idName")
    }

    /** `menu ID`: the options-menu item, tapped in the action bar or its overflow. */
    private fun menu(idName: String) {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        val menu = (find { it is Toolbar } as Toolbar?)?.menu?.takeIf { it.findItem(id) != null } ?: current?.let { shadowOf(it).optionsMenu }
        val item = menu?.findItem(id) ?: return println("  no menu item $idName")
        when {
            !item.isVisible -> println("  menu item $idName is hidden: nothing happens")
            !item.isEnabled -> println("  menu item $idName is disabled: nothing happens")
            item.actionView != null -> tap(item.actionView!!, false)
            else -> menu.performIdentifierAction(id, 0)
        }
    }

    /** The back key goes to the focused window: the topmost dialog or popup, else the screen. */
    private fun back() {
        val top = focused?.takeIf { it.isShown && it !== current?.window?.decorView }
            ?: return current?.onBackPressed() ?: Unit
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun name(v: View) = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null

    /** Prints every shown window, topmost first, and its views with an id name or a text. */
    private fun dump() {
        val activity = current ?: return println("  (no activity)")
        fun walk(v: View, depth: Int) {
            if (!v.isShown) return
            val id = name(v)
            val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: v.contentDescription
            val state = listOfNotNull("disabled".takeIf { !v.isEnabled }, "on".takeIf { (v as? Checkable)?.isChecked == true }, "focused".takeIf { v.isFocused })
            if (id != null || text != null) println("  ${"  ".repeat(depth)}${v.javaClass.simpleName} ${id ?: ""} ${text?.let { "\"$it\"" } ?: ""}${state.joinToString("") { " [$it]" }}")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        for (w in windows()) {
            val dialog = ShadowDialog.getShownDialogs().firstOrNull { it.window?.decorView === w }
            println("  " + when { w === activity.window.decorView -> "activity ${activity.javaClass.name}"; dialog != null -> "dialog ${dialog.javaClass.name}"; else -> "popup" })
            walk(w, 1)
        }
    }

    private fun shot(file: File) {
        val root = current?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> screenshot ${file.path} (${bitmap.width}x${bitmap.height})")
    }
}
