/*
 * Hosts the chat attachment buttons and turns each tap into an action on the hosting activity.
 * Picker and location screens are started through the activity with request codes 2, 16 and 17, so
 * their results go to the activity rather than the fragment. Camera taps pass through a permission
 * check first. The schedule button flips ChatActivity's schedule mode and updates its send button.
 * Views are looked up through a per-fragment cache that lasts only as long as the fragment's view.
 */
package app.chat.actions

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.core.PermissionRequestListener
import app.core.ViewIds
import com.sms.mes.hands.R
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.LocationActivity

class AttachFragment : Fragment(R.layout.fragment_attach) {

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops cached views so that a recreated view is not served views from the destroyed one.
        viewCache?.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_attach, container, false)
    }

    /**
     * Id-to-view cache, created on the first lookup and emptied in onDestroyView.
     */
    var viewCache: HashMap<Int, View>? = null

    // Looks views up once and keeps them until the view is destroyed
    fun getViewById(id: Int): View? {
        val cache = viewCache ?: run {
            val cache = HashMap<Int, View>()
            viewCache = cache
            cache
        }
        // When the fragment has no view, getOrPut is inline, so return null leaves the whole
        // method and nothing is cached for that id.
        return cache.getOrPut(id) {
            (view ?: return null).findViewById(id)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (getViewById(ViewIds.button_gallery) as Button)
            .setOnClickListener {
                activity?.startActivityForResult(
                    Intent(Intent.ACTION_PICK)
                        .setType("image/*"), 2)
            }
        (getViewById(ViewIds.button_camera) as Button)
            .setOnClickListener {
                val context = activity ?: return@setOnClickListener
                val message = getString(R.string.app_permissionRationale_camera_mms) + " 📷"
                // Granted permission opens the camera at once. If a rationale is due, a dialog
                // explains first and its OK button asks for the permission; otherwise the request
                // goes out directly. Both requests use code 14, so the activity's permission
                // callback sees them alike.
                if (ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    (activity as? ChatActivity)?.openCamera()
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                        android.Manifest.permission.CAMERA))
                {
                    // Explain the need for the camera before asking again
                    val builder = AlertDialog.Builder(context)
                    with(builder)
                    {
                        setMessage(message)
                        setPositiveButton(R.string.app_ok, PermissionRequestListener(context,
                            android.Manifest.permission.CAMERA, 14
                        ))
                    }
                    builder.show()
                } else ActivityCompat.requestPermissions(context, arrayOf(android.Manifest.permission.CAMERA), 14)
            }
        (getViewById(ViewIds.button_voice) as Button)
            .setOnClickListener {
                (activity as? ChatActivity)?.startVoiceRecording()
            }
        (getViewById(ViewIds.button_contact) as Button)
            .setOnClickListener {
                activity?.startActivityForResult(
                    Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 16)
            }
        (getViewById(ViewIds.button_location) as Button)
            .setOnClickListener {
                activity?.startActivityForResult(
                    Intent(activity, LocationActivity::class.java),
                    17
                )
            }
        (getViewById(ViewIds.button_schedule) as Button)
            .setOnClickListener {
                val activity = this@AttachFragment.activity as? ChatActivity ?: return@setOnClickListener
                // Toggles schedule mode, so off becomes on and on becomes off, then picks the send
                // icon to match.
                activity.scheduleMode = !activity.scheduleMode
                with(activity) {
                    (findCachedViewById(ViewIds.button_send) as ImageButton).setImageResource(
                        if (scheduleMode) R.drawable.ic_send_scheduled
                        else R.drawable.ic_send_grey
                    )
                    updateSendState(1)
                    // The notice appears only when schedule mode is turned on, and
                    // HideNotificationRunnable is posted to run 5000 ms later.
                    if (scheduleMode) {
                        (findCachedViewById(ViewIds.textView_notification) as TextView)
                            .text = getString(R.string.chat_schedule_info)
                        (findCachedViewById(ViewIds.textView_notification) as TextView).visibility = View.VISIBLE
                        (findCachedViewById(ViewIds.textView_notification) as TextView)
                            .postDelayed(HideNotificationRunnable(this),5000)
                    }
                }
            }
    }
}
