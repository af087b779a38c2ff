/*
 * Sends a command to the configured server as a URL-encoded form POST carrying user, password and
 * command, and returns the response body as text. The Configuration given to the constructor
 * supplies the URL and credentials on every call, and an IOException is returned as text starting
 * with "EXCP: " rather than thrown, so callers must check the reply.
 */
package jalrelin.prime.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jalrelin.prime.activity.Configuration;

/** Envia comandos ao servidor Prime (POST com usuario, senha e comando) e devolve a resposta em texto. */
public class JSONUtil {
    private final Configuration config;

    public JSONUtil(Configuration config) {
        this.config = config;
    }

    public String controller(String comando) {
        HttpURLConnection conexao = null;
        try {
            // Each value is percent-encoded as UTF-8 so that characters such as & or = in the
            // password cannot split the form fields.
            String corpo = "usuario=" + URLEncoder.encode(config.usuario, "UTF-8")
                    + "&senha=" + URLEncoder.encode(config.senha, "UTF-8")
                    + "&comando=" + URLEncoder.encode(comando, "UTF-8");
            conexao = (HttpURLConnection) new URL(config.servidor).openConnection();
            conexao.setRequestMethod("POST");
            // Connecting may take up to 15 s and each read up to 30 s; a timeout is an IOException
            // and so comes back as EXCP text.
            conexao.setConnectTimeout(15000);
            conexao.setReadTimeout(30000);
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conexao.getOutputStream()) {
                out.write(corpo.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            // For HTTP error statuses such as 404 getInputStream throws IOException, so those also
            // end as EXCP text.
            try (InputStream in = conexao.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, so the loop stops on any count not above zero.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    resposta.write(buffer, 0, n);
                }
            }
            return resposta.toString("UTF-8");
        } catch (IOException e) {
            return "EXCP: " + e.getMessage();
        } finally {
            // conexao is still null when encoding or URL parsing fails before the connection
            // opens.
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }
}
