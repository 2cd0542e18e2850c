package app.profile

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import app.ads.ui.ContactAvatars
import com.sms.mes.hands.R

/**
 * Asks which of a contact's numbers to use; the name and photo head the list and the picked number
 * goes to onNumberSelected.
 */
class ContactNumberDialog(private val context: Context, private val numbers: Array<out String?>, private val name: String,
                          private val photoUri: String?, private val onNumberSelected: (String) -> Unit) {
    fun show() {
        val titleView = LayoutInflater.from(context).inflate(R.layout.dialog_contact_number, null)
        ContactAvatars.bindAvatar(titleView.findViewById(R.id.textView_name), titleView.findViewById(R.id.imageView_avatar),
            name, numbers.firstOrNull() ?: "", photoUri)
        AlertDialog.Builder(context)
            .setCustomTitle(titleView)
            .setItems(numbers.map { it ?: "" }.toTypedArray()) { _, which -> onNumberSelected(numbers[which] ?: "") }
            .show()
    }
}
