package com.soltetix.messenger.db

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.telephony.SmsManager
import app.launcher.StatsProvider
import androidx.core.content.FileProvider
import app.mms.db.MessageDatabase
import com.soltetix.messenger.App
import device.ContactsStore
import device.SystemMessageStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import java.io.ByteArrayOutputStream

/** Test set-up for the messaging tests: the device's stores stood in and the app's provider on a fresh database. */
object MessagingStores {
    fun install(): App {
        MessageDatabase.instance = null
        // FileProvider caches each authority's roots statically: they would name the previous test's files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The phone's SMS service, which SmsManager asks for the SMS subscription (1); the sends themselves are recorded by ShadowSmsManager.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) { Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; IBinder::class.java -> Binder(); else -> null }
        } as ISms)
        shadowOf(SmsManager.getDefault()).run {
            clearLastSentMultipartTextMessageParams()
            clearLastDownloadedMultimediaMessageParams()
            clearLastSentMultimediaMessageParams()
        }
        listOf("sms", "mms", "mms-sms").forEach { Robolectric.setupContentProvider(SystemMessageStore::class.java, it) }
        Robolectric.setupContentProvider(ContactsStore::class.java, "com.android.contacts")
        Robolectric.setupContentProvider(StatsProvider::class.java, "com.sms.messenger.provider")
        return RuntimeEnvironment.getApplication() as App
    }

    /** A GSM SMS-DELIVER PDU from an international number with a GSM 7-bit text. */
    fun deliverPdu(from: String, text: String): ByteArray {
        val digits = from.trimStart('+')
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()))
        (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).forEach { out.write(Integer.parseInt("${it[1]}${it[0]}", 16)) }
        out.write(byteArrayOf(0x00, 0x00, 0x52, 0x10, 0x61, 0x21, 0x43, 0x65, 0x00, text.length.toByte()))
        var acc = 0
        var bits = 0
        for (ch in text) {
            acc = acc or (ch.code shl bits)
            bits += 7
            while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
        }
        if (bits > 0) out.write(acc)
        return out.toByteArray()
    }

    /** The next started service of this class (the app starts others too), or null. */
    fun startedService(cls: Class<*>): Intent? =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.firstOrNull { it.component?.className == cls.name }

    /** Runs the main looper until the condition holds (work of services and tasks runs on other threads). */
    fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }
}
