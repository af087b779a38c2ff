/*
 * Runs MarcacaoActivity against the local test server. Each test saves a configuration, opens the
 * screen and waits until the server time is shown. The tests check that the Marcar button stays
 * off until a GPS fix that is recent, precise and not mock arrives, and that a click writes a time
 * into today's row. A disabled GPS provider makes the screen finish with a toast.
 */
package jalrelin.prime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jalrelin.prime.R;

public class MarcacaoActivityTest extends TesteComServidor {
    MarcacaoActivity abre(String usuario, String senha) throws InterruptedException {
        ConfigActivityTest.configura(url, usuario, senha, false);
        MarcacaoActivity tela = Robolectric.buildActivity(MarcacaoActivity.class).setup().get();
        // The server time arrives asynchronously, so the screen counts as ready only once
        // horarioServidor has text.
        espera(() -> ((TextView) tela.findViewById(R.id.horarioServidor)).length() > 0);
        return tela;
    }

    @Test
    public void marcaComPosicaoDoGPS() throws Exception {
        MarcacaoActivity tela = abre("joao", "senha1");
        ListView lista = tela.findViewById(R.id.listaEmpresas);
        assertEquals(2, lista.getAdapter().getCount());
        TableLayout tabela = tela.findViewById(R.id.tableMarcacoes);
        lista.performItemClick(null, 1, 1);
        // Eleven children means the table has been filled from the server; row 1, cell 1 is read
        // as today's markings and must start empty.
        espera(() -> tabela.getChildCount() == 11);
        TextView hoje = (TextView) ((TableRow) tabela.getChildAt(1)).getChildAt(1);
        assertEquals("", hoje.getText().toString());
        Button marcar = tela.findViewById(R.id.buttonMarcar);
        assertFalse(marcar.isEnabled());

        // A fix 1 s old with 5 m accuracy is the case that enables the button, in contrast with
        // the rejected fixes in the next test.
        posicao(1000, 5, false);
        assertTrue(marcar.isEnabled());
        marcar.performClick();
        espera(() -> marcar.getText().toString().equals("marcação realizada"));
        assertFalse(marcar.isEnabled());
        TextView hojeDepois = (TextView) ((TableRow) tabela.getChildAt(1)).getChildAt(1);
        assertTrue(hojeDepois.getText().toString().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void gpsDesligadoFechaATela() {
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConfigActivityTest.configura(url, "joao", "senha1", false);
        MarcacaoActivity tela = Robolectric.buildActivity(MarcacaoActivity.class).setup().get();
        assertEquals("GPS desativado", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void posicaoVelhaImprecisaOuFalsaNaoLiberaMarcar() throws Exception {
        MarcacaoActivity tela = abre("maria", "senha2");
        Button marcar = tela.findViewById(R.id.buttonMarcar);
        // A fix 60 s old is rejected as stale and one with 100 m accuracy as imprecise, and each
        // rejection raises the count in the label; a mock fix shows GPS falso instead.
        posicao(60_000, 5, false);
        assertEquals("esperando posição (1)", marcar.getText().toString());
        posicao(1000, 100, false);
        assertEquals("esperando posição (2)", marcar.getText().toString());
        assertFalse(marcar.isEnabled());
        posicao(1000, 5, true);
        assertEquals("GPS falso", marcar.getText().toString());
        assertFalse(marcar.isEnabled());
    }

    @Test
    public void fechaDuranteAConsulta() throws Exception {
        fechaDuranteAConsulta(MarcacaoActivity.class);
    }
}
