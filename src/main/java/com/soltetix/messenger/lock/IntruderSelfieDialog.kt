/*
 * Shows a transparent prompt that touches outside it cannot dismiss, and reports the user's choice
 * to its caller. The toggle button finishes with RESULT_OK, while the close button goes through
 * normal back handling. The companion object lists the runtime permissions the selfie feature
 * needs and checks whether all of them are granted.
 */
package com.soltetix.messenger.lock

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R

class IntruderSelfieDialog : WallpaperActivity() {
    companion object {
        /**
         * True only if every permission from getRequiredPermissions is granted; with
         * ignoreLocation set to true, that means the camera permission alone.
         */
        fun hasPermissions(context: Context, ignoreLocation: Boolean): Boolean {
            return getRequiredPermissions(ignoreLocation).all { p ->
                ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
            }
        }

        fun getRequiredPermissions(ignoreLocation: Boolean): List<String> {
            // Camera is always required, and fine location is added only when ignoreLocation is
            // false, so the list has one or two entries.
            return listOf(
                    Manifest.permission.CAMERA
            ).plus(
                    when (ignoreLocation) {
                        true -> emptyList()
                        else -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_selfie)

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Touches outside the window do not close it, so only the buttons or Back can end it.
        setFinishOnTouchOutside(false)

        findViewById<Button>(ViewIds.button_close).setOnClickListener(ClickHandler(0, this))
        findViewById<Button>(ViewIds.button_toggle).setOnClickListener(ClickHandler(1, this))
    }

    /**
     * The integer selects the action: 0 closes through the back dispatcher, 1 accepts, and any
     * other value does nothing.
     */
    private class ClickHandler(private val buttonId: Int, private val owner: IntruderSelfieDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (buttonId) {
                0 -> owner.onBackPressedDispatcher.onBackPressed()
                1 -> {
                    // The result is set before finish so that the caller receives RESULT_OK.
                    owner.setResult(RESULT_OK)
                    owner.finish()
                }
            }
        }
    }
}
