// Stand-in for the map that Google Play services draws behind play-services-maps' SupportMapFragment
// (the renderer lives in the Play services app, which no registry serves): getMapAsync hands back a
// GoogleMap whose camera stays where `camera` says and whose camera-idle listener is told once, and
// again each time `pan` moves the camera (the run driver's `map` step, a person panning the map).
package maps

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import java.lang.reflect.Proxy

class MapFragment : SupportMapFragment() {

    var camera: CameraPosition = CameraPosition.fromLatLngZoom(LatLng(0.0, 0.0), 2f)
    private var cameraIdle: () -> Unit = {}

    fun pan(to: LatLng) {
        camera = CameraPosition.fromLatLngZoom(to, camera.zoom)
        cameraIdle()
    }

    override fun getMapAsync(callback: OnMapReadyCallback) {
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, method, args ->
            when (method.name) {
                "getCameraPosition" -> camera
                "setOnCameraIdleListener" -> args?.get(0)?.let { listener ->
                    cameraIdle = { method.parameterTypes[0].getMethod("onCameraIdle").invoke(listener) }
                    Handler(Looper.getMainLooper()).post { cameraIdle() }
                }
                else -> null
            }
        } as IGoogleMapDelegate
        callback.onMapReady(GoogleMap(delegate))
    }
}
