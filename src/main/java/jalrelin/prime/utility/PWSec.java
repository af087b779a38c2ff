/*
 * Encrypts and decrypts short text with AES-GCM under a key that cipher derives from a fixed
 * string by SHA-256. encrypt puts a random 12-byte IV in front of the ciphertext and tag and
 * Base64-encodes the whole; decrypt splits that same layout apart.
 */
package jalrelin.prime.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Cifra (AES-GCM, texto em Base64) o código que um aparelho exibe em QR code e outro lê. */
public class PWSec {
    private static final String CHAVE = "jalrelin.prime.qrcode";
    private static final int IV = 12;

    private static Cipher cipher(int modo, byte[] iv) throws Exception {
        byte[] chave = MessageDigest.getInstance("SHA-256").digest(CHAVE.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal in decrypt throws when the data or IV were altered.
        cipher.init(modo, new SecretKeySpec(chave, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static String encrypt(String texto) throws Exception {
        byte[] iv = new byte[IV];
        // A fresh IV per call is needed because GCM must not reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        byte[] cifrado = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(texto.getBytes(StandardCharsets.UTF_8));
        // E.g. a 5-byte text gives 21 bytes of ciphertext plus tag, 33 bytes in all and 44 Base64
        // characters.
        byte[] tudo = new byte[IV + cifrado.length];
        System.arraycopy(iv, 0, tudo, 0, IV);
        System.arraycopy(cifrado, 0, tudo, IV, cifrado.length);
        return Base64.encodeToString(tudo, Base64.NO_WRAP);
    }

    public static String decrypt(String texto) throws Exception {
        byte[] tudo = Base64.decode(texto, Base64.DEFAULT);
        // Twelve bytes or fewer cannot hold both the IV and any ciphertext.
        if (tudo.length <= IV) {
            throw new IllegalArgumentException("texto cifrado inválido");
        }
        byte[] claro = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(tudo, IV)).doFinal(tudo, IV, tudo.length - IV);
        return new String(claro, StandardCharsets.UTF_8);
    }
}
