/*
 * Lets the user edit the server address, user name, password and front-camera choice. onCreate
 * fills the form from the configuration kept by Util when one exists, and buttonSalvar writes the
 * form back through Util and closes the screen.
 */
package jalrelin.prime.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import jalrelin.prime.R;
import jalrelin.prime.utility.Util;

public class ConfigActivity extends AppCompatActivity {
    EditText servidor;
    EditText usuario;
    EditText senha;
    CheckBox cameraFrontal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        servidor = findViewById(R.id.servidor);
        usuario = findViewById(R.id.usuario);
        senha = findViewById(R.id.senha);
        cameraFrontal = findViewById(R.id.cameraFrontal);
        Configuration config = new Util(this).getConfiguration();
        // getConfiguration gives null until the first save, so on a first run the fields stay
        // empty.
        if (config != null) {
            servidor.setText(config.servidor);
            usuario.setText(config.usuario);
            senha.setText(config.senha);
            cameraFrontal.setChecked(config.cameraFrontal);
        }
    }

    public void buttonSalvar(View v) {
        Configuration config = new Configuration();
        config.servidor = servidor.getText().toString().trim();
        config.usuario = usuario.getText().toString().trim();
        // Unlike server and user, the password is not trimmed, so leading or trailing spaces are
        // kept as typed.
        config.senha = senha.getText().toString();
        config.cameraFrontal = cameraFrontal.isChecked();
        new Util(this).setConfiguration(config);
        finish();
    }
}
