/*
 * Stand-in for Google Play services on the device, which Robolectric lacks: LocationServices.FusedLocationApi
 * (zzau) serves the fixes of Android's own GPS provider, which Robolectric's LocationManager simulates.
 */
package playservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzau;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(zzau.class)
public class ShadowFusedLocationApi {
    private final Map<LocationListener, android.location.LocationListener> repasses = new HashMap<>();

    private static LocationManager gps() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Implementation
    public Location getLastLocation(GoogleApiClient client) {
        return gps().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** Como na biblioteca: pedir ou tirar atualizações exige o cliente conectado. */
    private static void conectado(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient não conectado");
        }
    }

    @Implementation
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        conectado(client);
        android.location.LocationListener repasse = listener::onLocationChanged;
        repasses.put(listener, repasse);
        // Only the request's interval is used, and fixes always arrive on the main looper, unlike
        // Play services, which also applies the request's priority and other settings.
        gps().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getIntervalMillis(), 0, repasse,
                Looper.getMainLooper());
        // Gives null, unlike Play services, which returns a PendingResult.
        return null;
    }

    @Implementation
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        conectado(client);
        android.location.LocationListener repasse = repasses.remove(listener);
        if (repasse != null) {
            gps().removeUpdates(repasse);
        }
        return null;
    }
}
