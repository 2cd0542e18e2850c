/*
 * Settings screen where the user turns on an emoji or numeric password lock and an intruder-selfie
 * option. Taps go through SwitchClickListener, which opens PasswordActivity directly, first asks
 * to become the default SMS app, or clears the password. The outcomes come back to
 * onActivityResult under request codes 1 to 4, and to onRequestPermissionsResult under code 5. All
 * lock state lives in app.prefs, and refreshSwitches redraws the three switches from it after most
 * changes. Intruder selfie is usable only while a password is set, and only on devices with a
 * front camera.
 */
package com.soltetix.messenger.lock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import app.core.MessageDialog
import app.core.PrefsStore
import app.core.ViewIds
import app.core.WallpaperActivity
import com.soltetix.messenger.App
import com.soltetix.messenger.db.SyncService
import com.sms.mes.hands.R

class SettingsLockActivity : WallpaperActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Inflate layout
		setContentView(R.layout.activity_settings_lock)
		setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		// Load current lock state
		val prefs = app.prefs
		// The switches show the stored state before any listener is attached.
		refreshSwitches(prefs)

		// Set click listeners
		findViewById<Switch>(ViewIds.switch_emoji).setOnClickListener(SwitchClickListener(0, this, prefs))
		findViewById<Switch>(ViewIds.switch_numeric).setOnClickListener(SwitchClickListener(1, this, prefs))
		// Without a front camera the intruder switch is hidden and gets no listener.
		if (hasFrontCamera())
			findViewById<Switch>(ViewIds.switch_intruder).setOnClickListener(SwitchClickListener(2, this, prefs))
		else
			findViewById<Switch>(ViewIds.switch_intruder).visibility = View.GONE

		// Setup ads
		loadBannerAd(findViewById<FrameLayout>(ViewIds.adViewContainer))
	}

	/**
	 * Code 5 is the permission request sent from the code 4 branch; permissions are checked again
	 * through hasPermissions rather than read from grantResults.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		if ((requestCode == 5) && IntruderSelfieDialog.hasPermissions(this, true)) {
			setIntruderSelfieEnabled(true)
			refreshSwitches(app.prefs)
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		val prefs = app.prefs
		when (requestCode) {
			1 -> { // Password activity result
				if (resultCode == Activity.RESULT_OK) {
					// Save password
					val password = data?.getStringExtra("com.soltetix.messenger.EXTRA_PASSWORD")
					prefs.setPassword(password)

					// Save password mode (1 = emoji)
					val mode = data?.getIntExtra("com.soltetix.messenger.EXTRA_MODE", 0)
					if (mode == 1)
						prefs.getPrefs().edit().putBoolean("passwordEmoji", true).apply()
					else
						prefs.getPrefs().edit().remove("passwordEmoji").apply()
					prefs.getPrefs().edit().putBoolean("passwordUsed", true).apply()

					// Ask user to grant camera permission for intruder selfies
					if (hasFrontCamera()) {
						// If the permissions are already granted, intruder selfie is switched on
						// at once and a confirmation dialog is shown; otherwise
						// IntruderSelfieDialog is opened with code 4.
						if (IntruderSelfieDialog.hasPermissions(this, false)) {
							setIntruderSelfieEnabled(true)
							val message = MessageDialog(this, R.drawable.password, getString(R.string.settings_lock_passwordActive), getString(R.string.settings_lock_passwordActiveDesc))
							message.addNegativeButton(getString(R.string.app_ok))
							message.show()
						} else {
							startActivityForResult(Intent(this, IntruderSelfieDialog::class.java), 4)
						}
					}

					// Log analytics event
					App.logAnalyticsEvent(this, if (prefs.isPasswordEmoji()) App.AnalyticsEvent.LockEmoji else App.AnalyticsEvent.LockNumeric)
				}
				// This runs on cancel too, so a switch ticked but not confirmed falls back to the
				// stored state.
				refreshSwitches(prefs)
			}
			// Code 2 comes from the emoji switch. Once the app is the default SMS app, SyncService
			// starts and PasswordActivity opens in mode 1, which reports back under code 1.
			2 -> { // Request to be default SMS app result
				if (resultCode == Activity.RESULT_OK) {
					startService(Intent(this, SyncService::class.java))
					startActivityForResult(Intent(this, PasswordActivity::class.java).putExtra("com.soltetix.messenger.EXTRA_MODE", 1), 1)
				} else {
					findViewById<Switch>(ViewIds.switch_emoji).isChecked = false
				}
			}
			// Same flow as code 2, for the numeric switch and mode 0.
			3 -> { // Request to be default SMS app result
				if (resultCode == Activity.RESULT_OK) {
					startService(Intent(this, SyncService::class.java))
					startActivityForResult(Intent(this, PasswordActivity::class.java).putExtra("com.soltetix.messenger.EXTRA_MODE", 0), 1)
				} else {
					findViewById<Switch>(ViewIds.switch_numeric).isChecked = false
				}
			}
			4 -> { // Request even more permissions result
				if (resultCode == Activity.RESULT_OK) {
					if (IntruderSelfieDialog.hasPermissions(this, false)) {
						// Both permission checks must pass before the preference is set.
						if (IntruderSelfieDialog.hasPermissions(this, true)) {
							setIntruderSelfieEnabled(true)
						}
					} else {
						// Ask permissions from the user
						val permissionsRequired = IntruderSelfieDialog.getRequiredPermissions(false)
						// The rationale dialog is shown if any required permission asks for one,
						// but its text covers only camera and location.
						val shouldShowRationale = permissionsRequired.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
						if (shouldShowRationale) {
							val message = StringBuilder()
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
								message.append(getString(R.string.app_permissionRationale_camera_intruder)).append(" \uD83D\uDCF7\n\n")
							}
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
								message.append(getString(R.string.app_permissionRationale_location)).append(" \uD83D\uDE0E\n\n")
							}
							val dialog = AlertDialog.Builder(this)
							// Trimming removes the trailing blank lines added after the last
							// paragraph.
							dialog.setMessage(message.trim())
							dialog.setPositiveButton(R.string.app_ok) { _, _ ->
								ActivityCompat.requestPermissions(this, IntruderSelfieDialog.getRequiredPermissions(false).toTypedArray(), 5)
							}
							dialog.show()
						} else {
							ActivityCompat.requestPermissions(this, IntruderSelfieDialog.getRequiredPermissions(false).toTypedArray(), 5)
						}
					}
				}
				refreshSwitches(prefs)
			}
			else -> {
				super.onActivityResult(requestCode, resultCode, data)
			}
		}
	}

	/**
	 * index picks the behaviour: 0 is emoji, 1 is numeric and 2 is intruder selfie, as wired in
	 * onCreate.
	 */
	class SwitchClickListener(private val index: Int, private val activity: SettingsLockActivity, private val prefs: PrefsStore) : View.OnClickListener {

		override fun onClick(view: View?) {
			when (index) {
				0 -> { // Emoji lock
					// A Switch has already toggled when onClick runs, so isChecked is the state
					// the user just chose.
					if (activity.findViewById<Switch>(ViewIds.switch_emoji).isChecked && activity.app.isDefaultSmsApp) {
						activity.startActivityForResult(Intent(activity, PasswordActivity::class.java).putExtra("com.soltetix.messenger.EXTRA_MODE", 1), 1)
					} else if (activity.findViewById<Switch>(ViewIds.switch_emoji).isChecked) {
						activity.app.requestDefaultSmsApp(activity, 2)
					} else {
						// Turning off either switch clears the single stored password, which
						// unticks both lock switches and disables intruder selfie on refresh.
						prefs.setPassword(null)
						activity.refreshSwitches(prefs)

						// Log analytics event
						App.logAnalyticsEvent(activity, App.AnalyticsEvent.LockOff)
					}
				}
				1 -> { // Numeric lock
					if (activity.findViewById<Switch>(ViewIds.switch_numeric).isChecked && activity.app.isDefaultSmsApp) {
						activity.startActivityForResult(Intent(activity, PasswordActivity::class.java).putExtra("com.soltetix.messenger.EXTRA_MODE", 0), 1)
					} else if (activity.findViewById<Switch>(ViewIds.switch_numeric).isChecked) {
						activity.app.requestDefaultSmsApp(activity, 3)
					} else {
						prefs.setPassword(null)
						activity.refreshSwitches(prefs)

						// Log analytics event
						App.logAnalyticsEvent(activity, App.AnalyticsEvent.LockOff)
					}
				}
				2 -> { // Intruder selfie
					// An active intruder selfie is turned off with no permission check; turning it
					// on needs the permissions or goes through the dialog.
					if (prefs.isIntruderSelfie() || IntruderSelfieDialog.hasPermissions(activity, false)) {
						activity.setIntruderSelfieEnabled(!prefs.isIntruderSelfie())
						activity.refreshSwitches(prefs)
					} else {
						activity.startActivityForResult(Intent(activity, IntruderSelfieDialog::class.java), 4)
					}
				}
				else -> {
					throw NullPointerException()
				}
			}
		}

	}

	/**
	 * Example: if a password is stored and the emoji flag is absent, numeric is ticked, emoji is
	 * unticked, and the intruder switch is enabled at full alpha and ticked if its preference is
	 * set. With no password, both locks are off and the intruder switch is unticked at 0.5 alpha,
	 * whatever its preference says.
	 */
	fun refreshSwitches(prefs: PrefsStore) {
		findViewById<Switch>(ViewIds.switch_emoji).isChecked = (prefs.password != null) && prefs.isPasswordEmoji()
		findViewById<Switch>(ViewIds.switch_numeric).isChecked = (prefs.password != null) && !prefs.isPasswordEmoji()
		findViewById<Switch>(ViewIds.switch_intruder).isEnabled = (findViewById<Switch>(ViewIds.switch_emoji).isChecked || findViewById<Switch>(ViewIds.switch_numeric).isChecked)
		findViewById<Switch>(ViewIds.switch_intruder).alpha = if (findViewById<Switch>(ViewIds.switch_intruder).isEnabled) 1f else 0.5f
		findViewById<Switch>(ViewIds.switch_intruder).isChecked = findViewById<Switch>(ViewIds.switch_intruder).isEnabled && prefs.isIntruderSelfie()
	}

	/**
	 * Disabling removes the key rather than storing false; an analytics event is logged only when
	 * enabling.
	 */
	private fun setIntruderSelfieEnabled(enabled: Boolean) {
		val prefs = app.prefs
		if (enabled)
			prefs.getPrefs().edit().putBoolean("intruderSelfie", true).apply()
		else
			prefs.getPrefs().edit().remove("intruderSelfie").apply()

		// Log analytics event
		if (enabled)
			App.logAnalyticsEvent(this, App.AnalyticsEvent.LockIntruder)
	}

	companion object {
	/**
	 * Walks every camera with the legacy Camera API, reusing one CameraInfo, and stops at the
	 * first front-facing one; zero cameras gives false.
	 */
	fun hasFrontCamera(): Boolean {
		val cameraInfo = Camera.CameraInfo()
		val cameraCount = Camera.getNumberOfCameras()
		for (i in 0 until cameraCount) {
			Camera.getCameraInfo(i, cameraInfo)
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return true
		}
		return false
	}
	}

}
