/*
 * Lets the user pick a point on a map and returns it to the caller as latitude and longitude
 * extras. Once the map fragment delivers the map, the camera moves to the device's last known
 * location, asking for fine location permission first if needed; the permission result re-enters
 * the same path. Each time the camera stops moving, the point under the centre is geocoded on a
 * background thread and shown as an address, or as rounded coordinates when geocoding yields
 * nothing. The send button returns the current camera target with RESULT_OK and closes the
 * activity.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.core.ViewIds
import app.core.WallpaperActivity
import com.sms.mes.hands.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import kotlin.math.roundToLong

class LocationActivity : WallpaperActivity(), OnMapReadyCallback {

    /**
     * Null until onMapReady runs; every use goes through a safe call, so camera moves and the send
     * button do nothing before then.
     */
    var map: GoogleMap? = null
    /**
     * Created lazily in moveToCurrentLocation, and only after fine location permission is granted.
     */
    var locationClient: FusedLocationProviderClient? = null

    companion object {
        /**
         * Entry point used by the locate-me button; it only delegates to the private method.
         */
        fun locateMe(activity: LocationActivity) {
            activity.moveToCurrentLocation()
        }
    }

    private fun moveToCurrentLocation() {
        // The permission check runs only while no client exists, so once created the client is
        // reused on later presses.
        if (locationClient == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                    Array(1) { Manifest.permission.ACCESS_FINE_LOCATION }, 1)
                return
            }
            locationClient = LocationServices.getFusedLocationProviderClient(this)
        }

        locationClient?.run {
            // The result arrives asynchronously; if the map is not ready by then the camera move
            // is skipped.
            lastLocation?.addOnSuccessListener({ location ->
                // No last location is known until the device has had a fix
                if (location != null) {
                    map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 17f))
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
        findViewById<ImageButton>(ViewIds.button_locateMe).setOnClickListener({ locateMe(this) })
        // Returns the point at the centre of the map, not the device location; before the map is
        // ready the target is null and the click does nothing.
        findViewById<Button>(ViewIds.button_send).setOnClickListener({
            (map?.cameraPosition?.target)?.run {
                setResult(Activity.RESULT_OK,
                    Intent().putExtra("com.soltetix.messenger.chat.EXTRA_LAT", latitude)
                        .putExtra("com.soltetix.messenger.chat.EXTRA_LNG", longitude))
                finish()
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == 1) {
            // Re-checks the permission itself rather than reading grantResults; on denial nothing
            // more happens until the user presses locate-me again, which asks again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                moveToCurrentLocation()
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        moveToCurrentLocation()

        googleMap.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
            override fun onCameraIdle() {
                // Captured once per idle event so the background lookup and the later staleness
                // check both refer to the position that started it.
                val selectedLatLng = googleMap.cameraPosition.target
                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
                // Each idle event starts a new task on the thread pool, so several lookups can run
                // at once and finish in any order.
                var task = @SuppressLint("StaticFieldLeak")
                object : AsyncTask<Unit, Unit, String>() {
                    // Runs on a pool thread. In the coordinate fallback, a latitude of 48.8583701
                    // becomes 4885837.01, rounds to 4885837 and divides back to 48.85837.
                    override fun doInBackground(vararg params: Unit): String {
                        try {
                            val addresses = Geocoder(this@LocationActivity)
                                .getFromLocation(selectedLatLng.latitude, selectedLatLng.longitude, 1)
                            // Only one match is requested; an empty list or any exception falls
                            // through to the coordinate fallback.
                            if (addresses.size > 0) {
                                val address = addresses[0]
                                val stringBuilder = StringBuilder()
                                // Joins the address lines with a comma and space, so lines A and B
                                // give "A, B".
                                for (i in 0..address.maxAddressLineIndex) {
                                    stringBuilder.append(address.getAddressLine(i))
                                    if (i < address.maxAddressLineIndex) {
                                        stringBuilder.append(", ")
                                    }
                                }
                                return stringBuilder.toString()
                            }
                        } catch (error: Exception) {}

                        // Fall back to the coordinates rounded to five decimals
                        return StringBuilder()
                            .append((selectedLatLng.latitude * 100000).roundToLong() / 100000.0).append(", ")
                            .append((selectedLatLng.longitude * 100000).roundToLong() / 100000.0).toString()
                    }

                    // Runs on the main thread. When the check fails, the progress bar is left for
                    // the task started by the current position's idle event to hide.
                    override fun onPostExecute(address: String) {
                        // Ignore results for a camera position that is no longer shown
                        if (selectedLatLng == googleMap.cameraPosition.target) {
                            findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                            findViewById<TextView>(ViewIds.textView_address).text = address
                        }
                    }
                }

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        })
    }
}
