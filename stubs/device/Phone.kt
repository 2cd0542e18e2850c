// Stand-in for the phone under Robolectric: its SMS service, its system SMS/MMS store and contacts
// (the stand-ins beside this file), set up afresh for each test and for a run of the run driver.
package device

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import app.mms.db.MessageDatabase
import com.soltetix.messenger.SmsDeliverReceiver
import com.android.internal.telephony.ISms
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Proxy

object Phone {
    /** Registers the phone's parts and creates the app's providers on fresh databases; returns the app. */
    fun install(): Application {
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
        // the app's start creates each provider its manifest declares, as a phone does (FacebookInitProvider starts the Facebook SDK)
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        return app
    }

    /** An SMS from the network: the system hands its PDU to the default SMS app's receiver by name. */
    fun deliverSms(from: String, text: String, time: Long) = RuntimeEnvironment.getApplication().run {
        sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setComponent(ComponentName(this, SmsDeliverReceiver::class.java))
            .putExtra("pdus", arrayOf<Any>(Pdu.deliver(from, text, time))).putExtra("format", "3gpp"))
    }
}
