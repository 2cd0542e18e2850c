package driver

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Telephony
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.soltetix.messenger.SmsDeliverReceiver
import com.soltetix.messenger.WapDeliverReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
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
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppDriver {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int)
    private val stack = ArrayList<Screen>()
    private val current: Activity? get() = stack.lastOrNull()?.controller?.get()
    private var notificationsSeen = 0
    private var pendingOutside: Pair<Intent, Int>? = null

    @Test
    fun run() {
        DeviceStore.register()
        // sounds (the alarm, level-up) play silently: every media file is known, with no content
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo() }
        // the outside servers' stand-ins on this machine: the resource server serves its files,
        // nothing answers for receipts (so every purchase check is refused)
        val resources = ResourceServer(File("stubs/resources/files"))
        System.setProperty("resources.baseUrl", resources.baseUrl)
        System.setProperty("receipts.url", "http://127.0.0.1:9/inapp/")
        val script = System.getProperty("script") ?: error("give the script: -Dscript=FILE")
        for (raw in File(script).readLines()) {
            val line = raw.trim()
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
        when (words[0]) {
            "start" -> start(arg1, rest)
            "click" -> view(arg1!!).performClick()
            "longclick" -> view(arg1!!).performLongClick()
            "type" -> (view(arg1!!) as EditText).setText(rest ?: "")
            "back" -> current?.onBackPressed()
            "grant" -> grant()
            "sms" -> sms(arg1!!, rest ?: "")
            "wap" -> wap(File(arg1!!).readBytes())
            "contact" -> DeviceStore.addContact(line.substringAfter(' ').substringBeforeLast(' '), line.substringAfterLast(' '))
            // the clock moves in steps, and work on other threads gets half that time for real
            "idle" -> repeat((arg1!!.toLong() / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
            "dump" -> dump()
            "shot" -> shot(File(arg1!!))
            else -> println("  ? unknown step")
        }
    }

    /** `start` opens the launcher activity; `start CLASS [ACTION [DATA]]` a named one. */
    private fun start(className: String?, rest: String?) {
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
            if (requestCode >= 0) pendingOutside = intent to requestCode
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        println("  -> activity started: ${cls.simpleName} ${intent.data ?: ""}")
        stack.lastOrNull()?.controller?.pause()
        stack.add(Screen(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode))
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
                done.controller.pause().stop().destroy()
                println("  <- ${top.javaClass.simpleName} finished (result $code)")
                stack.lastOrNull()?.let { below ->
                    if (done.requestCode >= 0) shadowOf(below.controller.get()).receiveResult(done.intent, code, data)
                    below.controller.resume()
                }
                late?.let { open(it.intent, it.requestCode) }
                moved = true
            }
            report()
            if (!moved) return
        }
    }

    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return
        println("  -> service started: ${name.substringAfterLast('.')} ${intent.action ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out android.app.Service>
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    }

    /** Prints SMS/MMS that went out and notifications that came up since the last step. */
    private fun report() {
        val sms = shadowOf(SmsManager.getDefault())
        sms.lastSentTextMessageParams?.let { println("  -> SMS sent to ${it.destinationAddress}: ${it.text}"); sms.clearLastSentTextMessageParams() }
        sms.lastSentMultipartTextMessageParams?.let { println("  -> SMS sent to ${it.destinationAddress}: ${it.parts.joinToString("")}"); sms.clearLastSentMultipartTextMessageParams() }
        sms.lastSentMultimediaMessageParams?.let { println("  -> MMS sent: ${it.contentUri}"); sms.clearLastSentMultimediaMessageParams() }
        sms.lastDownloadedMultimediaMessageParams?.let { println("  -> MMS download: ${it.locationUrl}"); sms.clearLastDownloadedMultimediaMessageParams() }
        val all = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        all.drop(notificationsSeen).forEach {
            val extras = it.extras
            println("  -> notification: ${extras.getCharSequence("android.title") ?: ""} ${extras.getCharSequence("android.text") ?: ""}")
        }
        notificationsSeen = all.size
    }

    /** Grants every permission of the manifest and the SMS role, and answers what was waiting for them. */
    private fun grant() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        val permissions = info.requestedPermissions ?: emptyArray()
        shadowOf(app).grantPermissions(*permissions)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        println("  -> ${permissions.size} permissions and the SMS role granted")
        pendingOutside?.let { (intent, code) ->
            pendingOutside = null
            current?.let { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, null) }
        }
        current?.let { activity ->
            shadowOf(activity).lastRequestedPermission?.let {
                activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
            }
        }
    }

    /** A real SMS_DELIVER broadcast, its PDU built from the text as a network would deliver it. */
    private fun sms(from: String, text: String) {
        // the system sends it to the default SMS app's receiver by name
        val intent = Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setComponent(ComponentName(app, SmsDeliverReceiver::class.java))
            .putExtra("pdus", arrayOf<Any>(Pdu.deliver(from, text, System.currentTimeMillis())))
            .putExtra("format", "3gpp")
        app.sendBroadcast(intent)
        println("  -> SMS_DELIVER from $from")
    }

    private fun wap(data: ByteArray) {
        val intent = Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setComponent(ComponentName(app, WapDeliverReceiver::class.java))
            .setType("application/vnd.wap.mms-message").putExtra("data", data).putExtra("transactionId", 0)
        app.sendBroadcast(intent)
        println("  -> WAP_PUSH_DELIVER (${data.size} bytes)")
    }

    private fun view(idName: String): View {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        return current?.findViewById(id) ?: error("no view $idName on ${current?.javaClass?.simpleName}")
    }

    private fun dump() {
        val activity = current ?: return println("  (no activity)")
        println("  activity ${activity.javaClass.name}")
        fun walk(v: View, depth: Int) {
            if (!v.isShown) return
            val id = if (v.id > 0) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }
            if (id != null || text != null) println("  ${"  ".repeat(depth)}${v.javaClass.simpleName} ${id ?: ""} ${text?.let { "\"$it\"" } ?: ""}")
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(activity.window.decorView, 0)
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
