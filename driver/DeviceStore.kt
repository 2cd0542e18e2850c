package driver

import android.content.ContentUris
import android.content.ContentValues
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.ContactsContract
import device.Cameras
import device.Phone
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

/** The phone's own parts, stood in: SMS/MMS store, contacts and SMS service (stubs/device), its cameras and place. */
object DeviceStore {
    fun register() {
        val app = Phone.install()
        Cameras.install()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.5163; longitude = 13.3777; time = ShadowSystem.currentTimeMillis()
        })
    }

    fun addContact(name: String, number: String) {
        RuntimeEnvironment.getApplication().contentResolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            ContentValues().apply { put("display_name", name); put("data1", number) })
        println("  -> contact $name $number: ${contactUri(name)}")
    }

    /** The contacts URI of the contact with that name, as the contact picker gives it. */
    fun contactUri(name: String): Uri? = RuntimeEnvironment.getApplication().contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
        arrayOf("_id"), "display_name=?", arrayOf(name), null)?.use { if (it.moveToNext()) ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, it.getLong(0)) else null }
}
