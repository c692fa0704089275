// Stand-in for Google Play services' fused location provider, another program on the device that Robolectric
// lacks. A Robolectric shadow of LocationServices.getFusedLocationProviderClient(Activity), registered in
// src/test/resources/robolectric.properties: the client it returns has only getCurrentLocation, whose Task holds
// the newest location that Android's LocationManager knows for its enabled providers (under Robolectric, the
// one set on ShadowLocationManager), or null when it knows none.
package stubs

import android.app.Activity
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient {
            val client = FusedLocationProviderClient::class.java
            return Proxy.newProxyInstance(client.classLoader, arrayOf(client)) { _, method, _ ->
                if (method.name != "getCurrentLocation") throw UnsupportedOperationException("stand-in: ${method.name}")
                val manager = activity.getSystemService(LocationManager::class.java)
                // The priority and cancellation token passed in are ignored here; the real client
                // honours them.
                Tasks.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
                    .maxByOrNull { it.elapsedRealtimeNanos })
            } as FusedLocationProviderClient
        }
    }
}
