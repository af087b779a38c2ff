/*
 * Checks that PWSec.decrypt returns what encrypt produced, and that it throws on text with one
 * character changed or on text that was never encrypted.
 */
package jalrelin.prime.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PWSecTest {

    @Test
    public void decifraOQueCifrouERecusaOutroTexto() throws Exception {
        String cifrado = PWSec.encrypt("10|abc123");
        assertEquals("10|abc123", PWSec.decrypt(cifrado));
        // The test swaps character 20 for A, or for B if it already is A, so the text always
        // differs in exactly that one place.
        String adulterado = (cifrado.charAt(20) == 'A' ? 'B' : 'A') + "";
        assertThrows(Exception.class, () -> PWSec.decrypt(cifrado.substring(0, 20) + adulterado + cifrado.substring(21)));
        assertThrows(Exception.class, () -> PWSec.decrypt("10|abc123"));
    }
}
