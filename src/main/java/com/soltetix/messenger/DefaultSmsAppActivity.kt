/*
 * Walks the user through making this app the default SMS app and then granting its permissions,
 * and closes with RESULT_OK once both are done. The OK button reaches ensureDefaultSmsApp through
 * ClickHandler, and the skip button reaches requestMissingPermissions. The default-app request
 * uses request code 1 and is answered in onActivityResult, which starts SyncService when the user
 * accepts. Permission requests use code 2. When every permission is granted,
 * onRequestPermissionsResult runs requestMissingPermissions again, and that method finishes the
 * activity once app.hasAllPermissions is true.
 */
package com.soltetix.messenger

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.core.ViewIds
import app.core.WallpaperActivity
import com.soltetix.messenger.db.SyncService
import com.sms.mes.hands.R

class DefaultSmsAppActivity : WallpaperActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_default_sms_app)

    // statusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
    // translucent flag cleared, and both need API 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.run {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        statusBarColor = 0xFF00B9FF.toInt()
      }
    }

    findViewById<TextView>(ViewIds.textView_text).text = getString(R.string.defaultSmsApp_text, getString(R.string.app_name))

    // The two document addresses are formatted into the terms string, which is then rendered as
    // HTML so they become links.
    val terms = getString(R.string.defaultSmsApp_terms,
        "http://terms.example/docs/processing_of_personal_data.pdf",
        "http://terms.example/docs/privacy_policy.pdf")
    findViewById<TextView>(ViewIds.textView_terms).apply {
      // The flags overload of Html.fromHtml exists from API 24, so older devices use the
      // deprecated one-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        text = Html.fromHtml(terms, Html.FROM_HTML_MODE_LEGACY)
      } else {
        @Suppress("DEPRECATION")
        text = Html.fromHtml(terms)
      }
      // Without LinkMovementMethod, the links in the spanned text would show but would not respond
      // to taps.
      movementMethod = LinkMovementMethod()
      setLinkTextColor(ContextCompat.getColor(this@DefaultSmsAppActivity, R.color.white))
    }

    findViewById<Button>(ViewIds.button_ok).apply {
      setOnClickListener(ClickHandler(0, this@DefaultSmsAppActivity))
    }
    findViewById<Button>(ViewIds.button_skip).apply {
      setOnClickListener(ClickHandler(1, this@DefaultSmsAppActivity))
    }

    // A saved state means the activity is being recreated, so the analytics event, the first-open
    // tracking and the animation run only on a fresh open.
    if (savedInstanceState == null) {
      App.logAnalyticsEvent(this, App.AnalyticsEvent.DefaultSmsApp)
      trackFirstOpen("DefaultSmsApp")

      WallpaperActivity.animateScale(findViewById<Button>(ViewIds.button_ok), 1.1f, 500)
    }
  }

  /**
   * The default-app check comes first and permissions come second. If the app is not yet the
   * default, the system request goes out with code 1 and the flow continues in onActivityResult.
   */
  fun ensureDefaultSmsApp() {
    if (app.isDefaultSmsApp) {
      if (app.hasAllPermissions) {
        setResult(Activity.RESULT_OK)
        finish()
      } else {
        requestMissingPermissions()
      }
    } else {
      app.requestDefaultSmsApp(this, 1)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // After the user accepts, ensureDefaultSmsApp checks again and then either finishes or asks
    // for permissions. A refusal goes straight to the permission step, so the screen can still
    // finish with RESULT_OK without the app being the default.
    if (requestCode == 1) {
      if (resultCode == Activity.RESULT_OK) {
        startService(Intent(this, SyncService::class.java))
        ensureDefaultSmsApp()
      } else {
        requestMissingPermissions()
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    // Kotlin's all returns true for an empty array, so an empty grantResults also runs
    // requestMissingPermissions again.
    if (requestCode == 2 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
      requestMissingPermissions()
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  /**
   * This is the exit point of the flow: it finishes with RESULT_OK as soon as every permission is
   * held, whatever the default-app state.
   */
  fun requestMissingPermissions() {
    if (app.hasAllPermissions) {
      setResult(Activity.RESULT_OK)
      finish()
      return
    }

    // A group counts as granted only when every permission in it is granted.
    val smsGranted = app.smsPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    val contactsGranted = app.contactPermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    val phoneGranted = app.phonePermissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    // A group gets a rationale only when it is not fully granted and the system says a rationale
    // is due for at least one of its permissions.
    val showSmsRationale = !smsGranted && app.smsPermissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
    val showContactsRationale = !contactsGranted && app.contactPermissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
    val showPhoneRationale = !phoneGranted && app.phonePermissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }

    // All due rationales go into one dialog, with each message followed by its own suffix and a
    // blank line. trim removes the trailing newlines. When no rationale is due, the permissions
    // are requested directly.
    if (showContactsRationale || showSmsRationale || showPhoneRationale) {
      val message = StringBuilder().apply {
        if (showSmsRationale) {
          append(this@DefaultSmsAppActivity.getString(R.string.app_permissionRationale_sms))
          append(" \uD83E\uDD29\n\n")
        }
        if (showContactsRationale) {
          append(this@DefaultSmsAppActivity.getString(R.string.app_permissionRationale_contacts))
          append(" \uD83D\uDE0D\n\n")
        }
        if (showPhoneRationale) {
          append(this@DefaultSmsAppActivity.getString(R.string.app_permissionRationale_call))
          append(" \uD83D\uDE0A\n\n")
        }
      }
      AlertDialog.Builder(this).run {
        setMessage(message.trim())

        setPositiveButton(R.string.app_ok, object : DialogInterface.OnClickListener {
          override fun onClick(dialog: DialogInterface, which: Int) {
            // The request covers the whole allPermissions list, not just the missing groups, and
            // uses code 2 so onRequestPermissionsResult handles the answer.
            ActivityCompat.requestPermissions(this@DefaultSmsAppActivity, app.allPermissions.toTypedArray(), 2)
          }
        })
        show()
      }
    } else {
      ActivityCompat.requestPermissions(this, app.allPermissions.toTypedArray(), 2)
    }
  }

  /**
   * These are the static entry points that ClickHandler calls for index 0 and index 1.
   */
  companion object {
    fun handleOk(activity: DefaultSmsAppActivity) = activity.ensureDefaultSmsApp()
    fun handleSkip(activity: DefaultSmsAppActivity) = activity.requestMissingPermissions()
  }
}
