/*
 * Drives ConfigActivity through its own views under Robolectric, then reads the saved values back
 * through Util.getConfiguration. It also checks that QRCODEExibicaoActivity, when no configuration
 * is saved, shows a toast, finishes and starts ConfigActivity. The static configura helper saves a
 * configuration the way a user would, and the other activity tests call it before they open a
 * screen.
 */
package jalrelin.prime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jalrelin.prime.R;
import jalrelin.prime.utility.Util;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /** Preenche a tela de configuração como o usuário faria e toca em Salvar. */
    static void configura(String servidor, String usuario, String senha, boolean frontal) {
        Activity tela = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) tela.findViewById(R.id.servidor)).setText(servidor);
        ((EditText) tela.findViewById(R.id.usuario)).setText(usuario);
        ((EditText) tela.findViewById(R.id.senha)).setText(senha);
        ((CheckBox) tela.findViewById(R.id.cameraFrontal)).setChecked(frontal);
        tela.findViewById(R.id.salvar).performClick();
        // A finishing activity is the only sign of success this helper checks for Salvar, and
        // callers rely on the configuration being stored once it returns.
        assertTrue(tela.isFinishing());
    }

    @Test
    public void salvaEReleConfiguracao() {
        // The test starts with no stored configuration, so the read after configura proves that
        // the values came from this save.
        assertNull(new Util(RuntimeEnvironment.getApplication()).getConfiguration());
        configura("http://127.0.0.1:8080/prime", "joao", "s3nha", true);
        Configuration config = new Util(RuntimeEnvironment.getApplication()).getConfiguration();
        assertEquals("http://127.0.0.1:8080/prime", config.servidor);
        assertEquals("joao", config.usuario);
        assertEquals("s3nha", config.senha);
        assertTrue(config.cameraFrontal);
    }

    @Test
    public void semConfiguracaoAbreConfigActivity() {
        Activity tela = Robolectric.buildActivity(QRCODEExibicaoActivity.class).setup().get();
        // With nothing saved, the screen must stop at once: it shows this toast, finishes and
        // hands over to ConfigActivity as its next started activity.
        assertEquals("Falta fazer configuracao", ShadowToast.getTextOfLatestToast());
        assertTrue(tela.isFinishing());
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }
}
