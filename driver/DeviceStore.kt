package driver

import android.content.ContentValues
import android.provider.ContactsContract
import device.Phone
import org.robolectric.RuntimeEnvironment

/** The phone's own parts, stood in: SMS/MMS store, contacts and SMS service (stubs/device). */
object DeviceStore {
    fun register() {
        Phone.install()
    }

    fun addContact(name: String, number: String) {
        RuntimeEnvironment.getApplication().contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            ContentValues().apply { put("display_name", name); put("data1", number) })
        println("  -> contact $name $number")
    }
}
