/*
 * Shows a QR code for the collaborator. It loads the Empresa list and, once a company is chosen
 * (or picked automatically when it is the only one), asks for that company's hash, encrypts it
 * with PWSec and draws it as a 500x500 QR bitmap. All server calls run through the nested
 * processJSON task, which sends a semicolon-joined command through JSONUtil and handles each
 * returned object according to the suffix of its "objeto" name. QRCODEColetaActivity reads such
 * codes back with PWSec.decrypt and expects the result to split on "|" into exactly two tokens.
 */
package jalrelin.prime.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalrelin.prime.R;
import jalrelin.prime.data.Empresa;
import jalrelin.prime.data.EmpresaAdapter;
import jalrelin.prime.utility.JSONUtil;
import jalrelin.prime.utility.PWSec;
import jalrelin.prime.utility.Util;

public class QRCODEExibicaoActivity extends AppCompatActivity {
    Configuration config;
    ArrayList<Empresa> empresas;
    ListView listaEmpresas;
    Empresa empresaSelecionada;
    ImageView qrcodeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#800080")));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_qrcode_exibicao);
        listaEmpresas = findViewById(R.id.listaEmpresas);
        qrcodeImage = findViewById(R.id.qrcode);
        config = new Util(this).getConfiguration();
        // Without a stored configuration the screen closes and ConfigActivity is opened, and no
        // request is sent.
        if (config == null) {
            Toast.makeText(getApplicationContext(), "Falta fazer configuracao", Toast.LENGTH_LONG).show();
            finish();
            Intent intent = new Intent(this, ConfigActivity.class);
            startActivity(intent);
        } else {
            // First request. Its reply fills empresas and may auto-select a single company.
            new processJSON(this).execute("QUERY_LISTA_EMPRESAS_DO_COLABORADOR");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called after every non-error reply, so the adapter and its click listener are rebuilt from
     * the current empresas each time.
     */
    public void processaListaEmpresas() {
        final EmpresaAdapter empresaAdapter = new EmpresaAdapter(this, empresas);
        listaEmpresas.setAdapter(empresaAdapter);
        listaEmpresas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                empresaSelecionada = empresaAdapter.getItem(position);
                selecionaEmpresa();
            }
        });
    }

    private void selecionaEmpresa() {
        // Does nothing when no company is chosen. Otherwise the waiting panel stays up until the
        // hash reply has been handled.
        if (empresaSelecionada != null) {
            findViewById(R.id.esperaPanel).setVisibility(View.VISIBLE);
            new processJSON(this).execute("QUERY_HASHCODE_DO_COLABORADOR;" + empresaSelecionada.getId());
        }
    }

    /**
     * One command per instance, since an AsyncTask executes only once. The weak reference lets a
     * closed activity be collected while a request runs.
     */
    private static class processJSON extends AsyncTask<String, String, String> {
        private WeakReference<QRCODEExibicaoActivity> activityReference;

        // only retain a weak reference to the activity
        processJSON(QRCODEExibicaoActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... comandos) {
            // If the activity is already gone, no command is sent.
            QRCODEExibicaoActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            String comando = comandos[0];
            JSONUtil jsonUtil = new JSONUtil(activity.config);
            return jsonUtil.controller(comando);
        }

        @Override
        protected void onPostExecute(String resp) {
            super.onPostExecute(resp);
            QRCODEExibicaoActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            try {
                if (resp.startsWith("EXCP:")) {
                    // Error replies appear only as a toast, and the list and image are left as
                    // they were.
                    Toast.makeText(activity, resp.substring(6), Toast.LENGTH_LONG).show();
                } else {
                    JSONObject jsonRoot = new JSONObject(resp);
                    JSONArray listaObjetos = jsonRoot.getJSONArray("listaObjetos");
                    for (int i = 0; i < listaObjetos.length(); i++) {
                        JSONObject jsonObject = listaObjetos.getJSONObject(i);

                        String container = jsonObject.getString("objeto");
                        if (container.endsWith("ListaEmpresaContainer")) {
                            // The list is replaced, not appended to, on every company-list reply.
                            activity.empresas = new ArrayList<>();
                            JSONArray listaEmpresas = jsonObject.getJSONArray("listaEmpresaContainer");
                            for (int j = 0; j < listaEmpresas.length(); j++) {
                                JSONObject jsonObjectEmpresa = listaEmpresas.getJSONObject(j);
                                Empresa e = new Empresa();
                                e.setId(jsonObjectEmpresa.getString("id"));
                                e.setCnpj(jsonObjectEmpresa.getString("cnpj"));
                                e.setRazaoSocial(jsonObjectEmpresa.getString("razaoSocial"));
                                activity.empresas.add(e);
                            }
                            // With exactly one company it is selected automatically, which sends
                            // the hash request from inside this reply's handling.
                            if (listaEmpresas.length() == 1) {
                                activity.empresaSelecionada = activity.empresas.get(0);
                                activity.selecionaEmpresa();
                            }
                        } else if (container.endsWith("HashCodeContainer")) {
                            String code = (String) jsonObject.get("hashCode");
                            try {
                                // The QR content is the encrypted hash, not the raw value.
                                String qrcode = PWSec.encrypt(code);
                                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                                try {
                                    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                                    // A zero margin makes the code fill the whole bitmap without a
                                    // quiet-zone border.
                                    hints.put(EncodeHintType.MARGIN, 0);
                                    BitMatrix bitMatrix = multiFormatWriter.encode(qrcode, BarcodeFormat.QR_CODE, 500, 500, hints);
                                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                                    Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                                    activity.qrcodeImage.setImageBitmap(bitmap);
                                    activity.findViewById(R.id.esperaPanel).setVisibility(View.GONE);
                                } catch (WriterException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Runs after every parsed reply, whatever objects it contained.
                    activity.processaListaEmpresas();
                    activity.findViewById(R.id.esperaPanel).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Malformed JSON is reported as a toast, and the waiting panel is hidden so the
                // screen does not stay blocked.
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                activity.findViewById(R.id.esperaPanel).setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }
}
