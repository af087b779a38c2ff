/*
 * Stand-in for Google Play services on the device, which Robolectric lacks: the GoogleApiClient that
 * GoogleApiClient.Builder.build() returns (zabe) connects at once and calls onConnected on its looper.
 */
package playservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.zabe;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(zabe.class)
public class ShadowGoogleApiClient {
    private List<GoogleApiClient.ConnectionCallbacks> callbacks;
    private Handler handler;
    private boolean conectando;
    private boolean conectado;

    @Implementation
    @SuppressWarnings("unchecked")
    protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
            GoogleApiAvailability availability, Api.AbstractClientBuilder builder, Map apis, List callbacks,
            List falhas, Map clients, int modo, int id, ArrayList callbacksApi) {
        this.callbacks = callbacks;
        handler = new Handler(looper);
    }

    /**
     * Here connect never fails: the failure listeners passed to the constructor are ignored and
     * every connection callback gets onConnected(null), whereas the real client can report a
     * failure through OnConnectionFailedListener.
     */
    @Implementation
    public void connect() {
        conectando = true;
        handler.post(() -> {
            conectando = false;
            conectado = true;
            for (GoogleApiClient.ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        });
    }

    @Implementation
    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        conectando = false;
        conectado = false;
    }

    @Implementation
    public boolean isConnected() {
        return conectado;
    }

    @Implementation
    public boolean isConnecting() {
        return conectando;
    }
}
