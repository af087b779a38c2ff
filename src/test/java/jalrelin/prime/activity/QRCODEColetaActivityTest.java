/*
 * Covers QR code collection. The screen lists the user's companies, asks the server whether the
 * user may collect in the chosen one and, if so, opens the zxing CaptureActivity for a result. The
 * tests act as the scanner by answering that intent with a text. They then check the collaborator
 * data shown, the marking sent after the phone-state permission is granted, and the return to
 * scanning through Próximo or Repetir. Maria's code is taken from the display screen, so the
 * collected text is one the server issued.
 */
package jalrelin.prime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jalrelin.prime.R;
import jalrelin.prime.utility.JSONUtil;
import jalrelin.prime.utility.Util;

public class QRCODEColetaActivityTest extends TesteComServidor {

    /** Abre a coleta como joao, que pode coletar QR code só na empresa 2, e escolhe a empresa. */
    QRCODEColetaActivity escolheEmpresa(int posicao) throws InterruptedException {
        ConfigActivityTest.configura(url, "joao", "senha1", true);
        QRCODEColetaActivity tela = Robolectric.buildActivity(QRCODEColetaActivity.class).setup().get();
        ListView lista = tela.findViewById(R.id.listaEmpresas);
        espera(() -> lista.getAdapter() != null);
        // Position 1 leads to the scanner and position 0 to the not-authorized notice, as the
        // tests below show.
        lista.performItemClick(null, posicao, posicao);
        return tela;
    }

    /** O scanner que a tela abriu: a câmera e a leitura são do aparelho, aqui o teste responde por ele. */
    static Intent scanner(Activity tela) throws InterruptedException {
        // The scanner starts only after the server answers, so it is polled for; peeking leaves
        // the intent in place for getNext to take.
        espera(() -> shadowOf(tela).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    static void le(Activity tela, Intent scan, String texto) {
        // The reply has the shape CaptureActivity returns: RESULT_OK, with the read text under
        // Intents.Scan.RESULT.
        shadowOf(tela).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, texto));
    }

    @Test
    public void registraAMarcacaoDoColaboradorLido() throws Exception {
        ConfigActivityTest.configura(url, "maria", "senha2", false);
        Configuration maria = new Util(RuntimeEnvironment.getApplication()).getConfiguration();
        String qrcodeMaria = QRCODEExibicaoActivityTest.leQRCode(
                Robolectric.buildActivity(QRCODEExibicaoActivity.class).setup().get());

        QRCODEColetaActivity tela = escolheEmpresa(1);
        Intent scan = scanner(tela);
        // escolheEmpresa saved the front camera as chosen, so the scanner must be asked for that
        // camera id.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, scan.getIntExtra(Intents.Scan.CAMERA_ID, -1));
        le(tela, scan, qrcodeMaria);
        TextView pessoa = tela.findViewById(R.id.qrcode_pessoa);
        espera(() -> pessoa.getVisibility() == View.VISIBLE);
        assertEquals("Maria Souza", pessoa.getText().toString());
        assertEquals("Portaria", ((TextView) tela.findViewById(R.id.qrcode_lotacao)).getText().toString());
        ViewGroup botoes = tela.findViewById(R.id.painelBotoes);
        assertEquals(View.VISIBLE, botoes.getVisibility());

        posicao(1000, 5, false);
        // The phone-state permission is withdrawn so that the click must ask for it. Robolectric
        // does not call onRequestPermissionsResult by itself, so the test grants the permission
        // and delivers the answer by hand.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        botoes.getChildAt(0).performClick();
        String[] pedida = shadowOf(tela).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, pedida[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedida);
        tela.onRequestPermissionsResult(QRCODEColetaActivity.MY_ID_REQUEST_READ_PHONE_STATE, pedida,
                new int[]{PackageManager.PERMISSION_GRANTED});
        View proximo = tela.findViewById(R.id.buttonProximo);
        espera(() -> proximo.getVisibility() == View.VISIBLE);
        // The query runs as Maria, since the server lists only the caller's own markings: company
        // 2, one day, and a time in HH:mm must be present.
        assertTrue(new JSONUtil(maria).controller("QUERY_MARCACOES_DO_COLABORADOR_DIAS;2;1")
                .matches(".*\"marcacoes\":\"\\d\\d:\\d\\d\".*"));
        proximo.performClick();
        // Próximo must reopen the scanner for the next collaborator.
        scanner(tela);
    }

    @Test
    public void colaboradorNaoAutorizadoNaoAbreScanner() throws Exception {
        QRCODEColetaActivity tela = escolheEmpresa(0);
        TextView aviso = tela.findViewById(R.id.qrcode_aviso);
        espera(() -> aviso.getVisibility() == View.VISIBLE);
        assertEquals("colaborador não autorizado", aviso.getText().toString());
        // No scanner intent may be started when the server denies collection.
        assertNull(shadowOf(tela).getNextStartedActivityForResult());
    }

    @Test
    public void qrcodeInvalidoPedeRepetir() throws Exception {
        QRCODEColetaActivity tela = escolheEmpresa(1);
        // A text with an id that was not encrypted by PWSec must be rejected as an invalid QR
        // code.
        le(tela, scanner(tela), "10|nao cifrado");
        assertEquals("QR code inválido", ((TextView) tela.findViewById(R.id.qrcode_aviso)).getText().toString());
        View repetir = tela.findViewById(R.id.buttonRepetir);
        assertEquals(View.VISIBLE, repetir.getVisibility());
        repetir.performClick();
        scanner(tela);
    }

    @Test
    public void fechaDuranteAConsulta() throws Exception {
        fechaDuranteAConsulta(QRCODEColetaActivity.class);
    }
}
