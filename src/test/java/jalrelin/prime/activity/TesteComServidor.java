package jalrelin.prime.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import servidor.ServidorPrime;

/** Testes dos trabalhos do app contra o servidor de stubs/servidor, no loopback, com GPS e som simulados. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteComServidor {
    ServidorPrime servidor;
    String url;
    LocationManager gps;
    /**
     * Counts fixes, so each one gets a later elapsed-realtime stamp.
     */
    long fixos;

    @Before
    public void preparaAparelho() {
        // Each test starts with every permission granted; a test may deny one afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // Robolectric's MediaPlayer refuses a source it has no info for; every sound gets 100 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(fonte -> new ShadowMediaPlayer.MediaInfo(100, 0));
        gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Uma posição do GPS de idade e precisão dadas, entregue ao app. */
    void posicao(long idadeMillis, float precisao, boolean falsa) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-23.55);
        l.setLongitude(-46.63);
        l.setAccuracy(precisao);
        l.setTime(System.currentTimeMillis() - idadeMillis);
        // Fix n is stamped at n × 10 s, so successive fixes are 10 s apart and never share a
        // stamp.
        l.setElapsedRealtimeNanos(++fixos * 10_000_000_000L);
        l.setMock(falsa);
        shadowOf(gps).simulateLocation(l);
        // Idling delivers the fix to its listeners before returning, so assertions right after see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void iniciaServidor() throws IOException {
        servidor = new ServidorPrime(Paths.get("stubs/servidor/dados.txt"));
        // Port 0 takes any free port, so runs do not collide on a fixed one.
        url = servidor.iniciar(0);
    }

    @After
    public void paraServidor() {
        servidor.parar();
    }

    /** Fecha a tela antes de o GPS conectar e de um servidor mudo cair, e deixa o coletor de lixo levá-la. */
    static void fechaDuranteAConsulta(Class<? extends Activity> classe) throws Exception {
        // This socket never accepts, so a request to it waits with no answer while the screen is
        // closed.
        try (ServerSocket mudo = new ServerSocket(0)) {
            ConfigActivityTest.configura("http://127.0.0.1:" + mudo.getLocalPort() + "/prime", "joao", "senha1", false);
            // The screen is never resumed; it is closed before the GPS connects or any reply
            // arrives.
            Robolectric.buildActivity(classe).create().start().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            System.gc();
        }
        // Runs any reply posted after the screen was destroyed, so a callback that touches the
        // closed screen fails here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Roda a fila principal até a condição valer: as respostas do servidor chegam por AsyncTask. */
    static void espera(BooleanSupplier condicao) throws InterruptedException {
        // Gives up after 400 rounds of 10 ms, about 4 s, and the assertion below then fails.
        for (int i = 0; i < 400 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicao.getAsBoolean());
    }
}
