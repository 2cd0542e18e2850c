/*
 * Builds an AlertDialog around an inflated layout that holds a date picker and a time picker, and
 * turns the user's choice into epoch milliseconds. Each setter returns the same instance so calls
 * can chain. setMinDate, setDateTime and setNegativeButton act on the pickers or the builder.
 * setOnDateTimePicked adds the OK and Cancel buttons and then shows the dialog, so it has to come
 * last in the chain.
 */
package app.ads.ui

import android.content.Context
import android.content.DialogInterface
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.widget.DatePicker
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog

import com.sms.mes.hands.R

import java.util.Calendar

class DateTimeDialog(context: Context, title: String) {

    private val dialogBuilder = AlertDialog.Builder(context)

    private val datePicker: DatePicker
    private val timePicker: TimePicker

    init {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_date_time, null)
        datePicker = dialogView.findViewById(R.id.datePicker)
        timePicker = dialogView.findViewById(R.id.timePicker)

        // Follows the device's 12/24-hour setting so the picker matches the system clock format.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context))

        dialogBuilder
                .setTitle(title)
                .setView(dialogView)
    }

    /**
     * The label goes in the builder's neutral slot, beside the Cancel button that
     * setOnDateTimePicked puts in the negative slot. It must be set before setOnDateTimePicked
     * shows the dialog.
     */
    fun setNegativeButton(label: String, onClick: () -> Unit): DateTimeDialog {
        dialogBuilder.setNeutralButton(label, ButtonListener(onClick))
        return this@DateTimeDialog
    }

    fun setMinDate(minDateInMillis: Long): DateTimeDialog {
        datePicker.minDate = minDateInMillis
        return this@DateTimeDialog
    }

    fun setOnDateTimePicked(onDateTimePicked: (Long) -> Unit): DateTimeDialog {
        dialogBuilder
                .setPositiveButton(R.string.app_ok) { _, _ ->
                    val pickedDate = Calendar.getInstance()
                    // Starts from the current instant in the default time zone and overwrites each
                    // field, so the result is in local time. Picker months are zero-based, which
                    // matches Calendar.MONTH.
                    pickedDate.set(Calendar.YEAR, datePicker.year)
                    pickedDate.set(Calendar.MONTH, datePicker.month)
                    pickedDate.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)

                    // TimePicker.hour and minute exist from API 23 on; older releases have only
                    // the deprecated currentHour and currentMinute getters.
                    val hourOfDay = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        timePicker.hour
                    } else {
                        @Suppress("DEPRECATION")
                        timePicker.currentHour
                    }
                    pickedDate.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    val minute = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        timePicker.minute
                    } else {
                        @Suppress("DEPRECATION")
                        timePicker.currentMinute
                    }
                    pickedDate.set(Calendar.MINUTE, minute)
                    // Zeroing seconds and milliseconds puts the result at the start of the picked
                    // minute instead of carrying over the current clock's seconds.
                    pickedDate.set(Calendar.SECOND, 0)
                    pickedDate.set(Calendar.MILLISECOND, 0)

                    onDateTimePicked(pickedDate.timeInMillis)
                }
                .setNegativeButton(R.string.app_cancel, null)
                .show()

        return this@DateTimeDialog
    }


    /**
     * Splits the timestamp with the default time zone, so a value built by setOnDateTimePicked
     * comes back to the same picker positions.
     */
    fun setDateTime(datetime: Long): DateTimeDialog {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = datetime
        datePicker.updateDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH))
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            timePicker.hour = calendar.get(Calendar.HOUR_OF_DAY)
            timePicker.minute = calendar.get(Calendar.MINUTE)
        } else {
            @Suppress("DEPRECATION")
            timePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            @Suppress("DEPRECATION")
            timePicker.currentMinute = calendar.get(Calendar.MINUTE)
        }
        return this@DateTimeDialog
    }

    /**
     * Adapts a no-argument lambda to the dialog click interface and ignores which button fired.
     */
    private class ButtonListener(val callback: () -> Unit) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            callback()
        }
    }
}
