package jalrelin.prime.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorPrime;

/** Testes dos trabalhos do app contra o servidor de stubs/servidor, no loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteComServidor {
    ServidorPrime servidor;
    String url;

    @Before
    public void iniciaServidor() throws IOException {
        servidor = new ServidorPrime(Paths.get("stubs/servidor/dados.txt"));
        url = servidor.iniciar(0);
    }

    @After
    public void paraServidor() {
        servidor.parar();
    }

    /** Roda a fila principal até a condição valer: as respostas do servidor chegam por AsyncTask. */
    static void espera(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 400 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicao.getAsBoolean());
    }
}
