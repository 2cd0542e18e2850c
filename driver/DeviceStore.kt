package driver

import android.content.ContentValues
import android.provider.ContactsContract
import device.ContactsStore
import device.SystemMessageStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Registers the stand-ins (stubs/device) for the phone's own stores: SMS/MMS and contacts. */
object DeviceStore {
    fun register() {
        listOf("sms", "mms", "mms-sms").forEach { Robolectric.setupContentProvider(SystemMessageStore::class.java, it) }
        Robolectric.setupContentProvider(ContactsStore::class.java, ContactsContract.AUTHORITY)
    }

    fun addContact(name: String, number: String) {
        RuntimeEnvironment.getApplication().contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            ContentValues().apply { put("display_name", name); put("data1", number) })
        println("  -> contact $name $number")
    }
}
