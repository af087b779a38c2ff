/* Stand-in for Google Play services on the device, which Robolectric lacks: the availability check answers SUCCESS. */
package playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context, int versaoMinima) {
        return ConnectionResult.SUCCESS;
    }
}
