/*
 * Checks the screen that shows the user's QR code. With several companies it waits for a choice,
 * with one it shows the code at once, and a wrong password leaves the list empty and shows the
 * server's message. leQRCode reads the code back from the bitmap with zxing, and the tests decrypt
 * it with PWSec to match it against the id and hash the server made.
 */
package jalrelin.prime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import jalrelin.prime.R;
import jalrelin.prime.utility.PWSec;

public class QRCODEExibicaoActivityTest extends TesteComServidor {

    /** O texto do QR code que a tela mostra, lido dos pixels da imagem. */
    static String leQRCode(QRCODEExibicaoActivity tela) throws Exception {
        ImageView imagem = tela.findViewById(R.id.qrcode);
        espera(() -> imagem.getDrawable() != null);
        // This assumes that the drawable is a BitmapDrawable; the pixels come as ARGB ints, which
        // RGBLuminanceSource turns into grey levels.
        Bitmap bitmap = ((BitmapDrawable) imagem.getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE tells zxing that the image holds only the code, so it skips searching for
        // the code as it would in a photo.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void mostraOQRCodeDaEmpresaEscolhida() throws Exception {
        ConfigActivityTest.configura(url, "joao", "senha1", false);
        QRCODEExibicaoActivity tela = Robolectric.buildActivity(QRCODEExibicaoActivity.class).setup().get();
        ListView lista = tela.findViewById(R.id.listaEmpresas);
        espera(() -> lista.getAdapter() != null);
        assertEquals(2, lista.getAdapter().getCount());
        assertNull(((ImageView) tela.findViewById(R.id.qrcode)).getDrawable());
        lista.performItemClick(null, 1, 1);
        // The decrypted text is the collaborator id joined by a bar to the hash the server made
        // for that id, here id 10 for joao.
        assertEquals("10|" + servidor.hashes.get("10"), PWSec.decrypt(leQRCode(tela)));
    }

    @Test
    public void comUmaSoEmpresaMostraOQRCodeSemEscolher() throws Exception {
        ConfigActivityTest.configura(url, "maria", "senha2", false);
        QRCODEExibicaoActivity tela = Robolectric.buildActivity(QRCODEExibicaoActivity.class).setup().get();
        assertEquals("11|" + servidor.hashes.get("11"), PWSec.decrypt(leQRCode(tela)));
    }

    @Test
    public void senhaErradaMostraAMensagemDoServidor() throws Exception {
        ConfigActivityTest.configura(url, "joao", "errada", false);
        QRCODEExibicaoActivity tela = Robolectric.buildActivity(QRCODEExibicaoActivity.class).setup().get();
        // The toast appears only after the request returns, so the test waits for it before
        // checking the text.
        espera(() -> ShadowToast.getLatestToast() != null);
        assertEquals("usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) tela.findViewById(R.id.listaEmpresas)).getAdapter());
    }

    @Test
    public void fechaDuranteAConsulta() throws Exception {
        fechaDuranteAConsulta(QRCODEExibicaoActivity.class);
    }
}
