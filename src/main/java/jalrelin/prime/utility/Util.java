/*
 * Stores and loads the Configuration in the private SharedPreferences file "configuracao", one key
 * per field.
 */
package jalrelin.prime.utility;

import android.content.Context;
import android.content.SharedPreferences;

import jalrelin.prime.activity.Configuration;

/** Guarda a configuração do aplicativo nas SharedPreferences. */
public class Util {
    private final SharedPreferences preferences;

    public Util(Context context) {
        preferences = context.getSharedPreferences("configuracao", Context.MODE_PRIVATE);
    }

    /** A configuração salva, ou null quando ainda não foi feita. */
    public Configuration getConfiguration() {
        // The servidor key alone decides whether a configuration exists; any other missing key
        // comes back as null or false.
        if (!preferences.contains("servidor")) {
            return null;
        }
        Configuration config = new Configuration();
        config.servidor = preferences.getString("servidor", null);
        config.usuario = preferences.getString("usuario", null);
        config.senha = preferences.getString("senha", null);
        config.cameraFrontal = preferences.getBoolean("cameraFrontal", false);
        return config;
    }

    /**
     * cameraFrontal must not be null here, since putBoolean unboxes it and a null throws
     * NullPointerException.
     */
    public void setConfiguration(Configuration config) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getConfiguration right after already sees them.
        preferences.edit()
                .putString("servidor", config.servidor)
                .putString("usuario", config.usuario)
                .putString("senha", config.senha)
                .putBoolean("cameraFrontal", config.cameraFrontal)
                .apply();
    }
}
