/*
 * Runs the scanning side of a collaborator marking flow. It loads a list of Empresa entries, asks
 * whether the chosen company allows QR collection, scans a QR code, shows the matching
 * collaborator and then sends a marking command with the current GPS position. Every server
 * exchange goes through the nested processJSON task, which sends a semicolon-joined command string
 * via JSONUtil and hands each returned object back to activity methods according to the suffix of
 * its "objeto" field. Location comes from a fused-location client connected in onStart and
 * released in onStop. buttonConfirmar does nothing until both a scanned collaborator id and a
 * location fix exist.
 */
package jalrelin.prime.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalrelin.prime.R;
import jalrelin.prime.data.Empresa;
import jalrelin.prime.data.EmpresaAdapter;
import jalrelin.prime.utility.JSONUtil;
import jalrelin.prime.utility.PWSec;
import jalrelin.prime.utility.Util;

/**
 * The activity implements the Play services connection callbacks and the location listener itself,
 * so it passes itself as the listener in buildGoogleApiClient, requestLocationUpdates and
 * removeLocationUpdates.
 */
public class QRCODEColetaActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static final String MARCACAO_PONTO = "MARCACAO-PONTO";
    /**
     * Matched in onRequestPermissionsResult to resume buttonConfirmar after the phone-state
     * permission prompt.
     */
    static final int MY_ID_REQUEST_READ_PHONE_STATE = 111;
    /**
     * Given as the request code of the Play services error dialog shown by
     * checkGooglePlayServices.
     */
    private static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 200;
    ArrayList<Empresa> empresas;
    Configuration config;
    ImageView imageColaborador;
    ListView listaEmpresas;
    TextView txtPessoa;
    TextView txtLotacao;
    Button repetir;
    public Button proximo;
    /**
     * colaboradorId and hash are filled from the two tokens of a scanned code, and colaboradorId
     * also gates buttonConfirmar.
     */
    String colaboradorId;
    String hash;
    /**
     * Set by a list click, or automatically when exactly one company is returned. Every command
     * after the list is built from its id, so it must be set before scanning.
     */
    Empresa empresaSelecionada;
    TextView avisoQRCODE;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until the fused location client supplies a fix, either from getLastLocation or
     * from an accepted update.
     */
    private Location mLastLocation;
    private LocationRequest mLocationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#800080")));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_qrcode_coleta);
        if (mLastLocation == null) {
            // Without the GPS provider the activity closes before any view lookup, so nothing
            // further in onCreate runs.
            if (!checkLocationEnabled()) {
                Toast.makeText(getApplicationContext(), R.string.gps_desativado, Toast.LENGTH_LONG).show();
                finish();
                return;
            } else if (checkGooglePlayServices()) {
                buildGoogleApiClient();
            }
        }
        avisoQRCODE = findViewById(R.id.qrcode_aviso);
        repetir = findViewById(R.id.buttonRepetir);
        txtPessoa = findViewById(R.id.qrcode_pessoa);
        txtLotacao = findViewById(R.id.qrcode_lotacao);
        proximo = findViewById(R.id.buttonProximo);
        imageColaborador = findViewById(R.id.imageColaborador);
        listaEmpresas = findViewById(R.id.listaEmpresas);
        config = new Util(this).getConfiguration();
        // Without a stored configuration the screen closes and ConfigActivity is opened instead,
        // and no request is sent.
        if (config == null) {
            Toast.makeText(getApplicationContext(), "Falta fazer configuracao", Toast.LENGTH_LONG).show();
            finish();
            Intent intent = new Intent(this, ConfigActivity.class);
            startActivity(intent);
        } else {
            // First request. Its response fills empresas and, when exactly one company comes back,
            // selects that company straight away.
            new processJSON(this).execute("QUERY_LISTA_EMPRESAS_DO_COLABORADOR");
        }
    }

    /**
     * Clears any earlier warning and starts a ZXing scan limited to QR codes. A null or false
     * config.cameraFrontal selects the back camera. The result comes back through
     * onActivityResult.
     */
    private void ativarQRCODE() {
        avisoQRCODE.setText("");
        avisoQRCODE.refreshDrawableState();
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setOrientationLocked(true);
        if (config != null && config.cameraFrontal != null && config.cameraFrontal) {
            integrator.setCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            integrator.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        integrator.initiateScan();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed on to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                try {
                    // The decrypted text must split on "|" into exactly two tokens, id first and
                    // hash second. For example, "42|abc" gives colaboradorId "42" and hash "abc",
                    // while "42" or "42|a|b" shows the invalid-code warning with the retry button.
                    String qrcode = PWSec.decrypt(scanResult.getContents());
                    StringTokenizer st = new StringTokenizer(qrcode, "|");
                    if (st.countTokens() == 2) {
                        colaboradorId = st.nextToken();
                        hash = st.nextToken();
                        findViewById(R.id.esperaPanel).setVisibility(View.VISIBLE);
                        // Sends the company id, collaborator id and hash. A reply carrying a
                        // ColaboradorContainer fills the collaborator panel.
                        new processJSON(this).execute("QUERY_COLABORADOR_DO_HASHCODE;" + empresaSelecionada.getId() + ";" + colaboradorId + ";" + hash);
                    } else {
                        avisoQRCODE.setText(R.string.qrcode_invalido);
                        avisoQRCODE.setVisibility(View.VISIBLE);
                        repetir.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    avisoQRCODE.setText(R.string.qrcode_invalido);
                    avisoQRCODE.setVisibility(View.VISIBLE);
                    repetir.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            } else {
                // Null contents mean the scan was cancelled, which closes this screen.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets to a blank state by hiding every result widget, the waiting panel and the button
     * panel. Callers then make visible only what they need.
     */
    private void sumir() {
        proximo.setVisibility(View.GONE);
        avisoQRCODE.setVisibility(View.GONE);
        txtPessoa.setVisibility(View.GONE);
        txtLotacao.setVisibility(View.GONE);
        repetir.setVisibility(View.GONE);
        imageColaborador.setVisibility(View.GONE);
        findViewById(R.id.esperaPanel).setVisibility(View.GONE);
        findViewById(R.id.painelBotoes).setVisibility(View.GONE);
    }

    /**
     * Leaves the given text as the only visible content, together with the retry button.
     */
    private void mostraAviso(CharSequence texto) {
        sumir();
        avisoQRCODE.setText(texto);
        avisoQRCODE.setVisibility(View.VISIBLE);
        repetir.setVisibility(View.VISIBLE);
    }

    /**
     * Both retry and cancel simply clear the screen and start a new scan.
     */
    public void buttonRepetir(View view) {
        sumir();
        ativarQRCODE();
    }

    public void buttonCancelar(View view) {
        sumir();
        ativarQRCODE();
    }

    /**
     * Plays the confirmation sound. Each press creates its own MediaPlayer, which releases itself
     * on completion. The screen is then cleared and the next scan begins.
     */
    public void buttonProximo(View view) {
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.marcou);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        sumir();
        ativarQRCODE();
    }


    public void buttonConfirmar(View view) {
        // Silently does nothing until a collaborator has been scanned and a location fix exists.
        if (colaboradorId != null && mLastLocation != null) {
            sumir();
            findViewById(R.id.esperaPanel).setVisibility(View.VISIBLE);
            // When the permission is missing, the request is made and the method returns with the
            // waiting panel showing. onRequestPermissionsResult calls this method again with a
            // null view once the permission is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_ID_REQUEST_READ_PHONE_STATE);
                return;
            }
            String mySIMNumber = "?";
            System.out.println("Latitude " + mLastLocation.getLatitude());
            System.out.println("Longitude " + mLastLocation.getLongitude());
            // Command fields, in order: company id, collaborator id, the fixed "?" string,
            // latitude and longitude.
            new processJSON(this).execute("ACTION_MARCACAO_COLABORADOR_QRCODE;" + empresaSelecionada.getId() + ";" + colaboradorId + ";" + mySIMNumber + ";" + mLastLocation.getLatitude() + ";" + mLastLocation.getLongitude());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_ID_REQUEST_READ_PHONE_STATE) {
            // An empty grantResults array, as when the prompt is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                buttonConfirmar(null);
            } else {
                mostraAviso(getText(R.string.permissao_negada));
            }
        }
    }

    /**
     * Runs after every non-error response, so the adapter is rebuilt from the current empresas and
     * the click listener is reinstalled each time.
     */
    public void processaListaEmpresas() {
        final EmpresaAdapter empresaAdapter = new EmpresaAdapter(this, empresas);
        listaEmpresas.setAdapter(empresaAdapter);
        listaEmpresas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Picking a row stores the company and immediately asks whether it allows QR
                // collection.
                empresaSelecionada = empresaAdapter.getItem(position);
                selecionaEmpresa();
            }
        });
    }

    private void selecionaEmpresa() {
        // The AutorizacaoContainer in the reply decides whether scanning starts.
        new processJSON(this).execute("QUERY_COLABORADOR_AUTORIZADO_COLETA_QRCODE;" + empresaSelecionada.getId());
    }

    private void colaboradorAutorizado() {
        ativarQRCODE();
    }

    /**
     * Only the GPS provider counts, so network location alone is not enough. A null
     * LocationManager is also treated as disabled.
     */
    private boolean checkLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        if (lm != null) {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return gps_enabled;
    }

    /**
     * Any result other than SUCCESS shows the Play services error dialog and returns false.
     */
    private boolean checkGooglePlayServices() {
        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
          /*
		    * google play services is missing or update is required
		    * return code could be
		    * SUCCESS,
		    * SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
		    * SERVICE_DISABLED, SERVICE_INVALID.
		    */
            GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices,
                    this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            return false;
        }
        return true;
    }



    /*********************************************************
     * Localizacao
     *****************************************************/
    protected synchronized void buildGoogleApiClient() {
        // Builds the client with the location API only and registers this activity for both
        // connection outcomes. The connection itself is opened later, in onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is null when the Play services check failed in onCreate.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            // Updates are removed before disconnecting, because stopLocationUpdates acts only
            // while the client is still connected.
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        long agora = System.currentTimeMillis();
        long tempoLocation = location.getTime();
        System.out.println("Tempo transcorrido " + ((agora - tempoLocation) / 1000) + " segundos, precisao em metros " + location.getAccuracy());
        // Accepts only a fix less than 30 seconds old with accuracy under 30 metres. For example,
        // a fix 12 s old at 18 m is kept and updates stop, while a fix 40 s old or one at 35 m is
        // ignored and updates continue. After the first accepted fix, later movement is not
        // tracked.
        if ((agora - tempoLocation) < (30 * 1000) && (location.getAccuracy() < 30)) {
            mLastLocation = location;
            stopLocationUpdates();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known location is taken as is, without the age and accuracy test, and may be
        // null. Updates are started either way.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        createLocationRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Asks for a fix every 1000 ms, no more often than every 500 ms, at high accuracy. Fixes
     * arrive in onLocationChanged.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        startLocationUpdates();
    }

    protected void startLocationUpdates() {
        // Requires a connected client and is reached only from onConnected through
        // createLocationRequest.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Each instance runs one command, since an AsyncTask executes only once, so every request
     * creates a new task. The weak reference lets a closed activity be collected while a request
     * is still running.
     */
    private static class processJSON extends AsyncTask<String, String, String> {
        private WeakReference<QRCODEColetaActivity> activityReference;

        // only retain a weak reference to the activity
        processJSON(QRCODEColetaActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... comandos) {
            // If the activity is already gone, no command is sent.
            QRCODEColetaActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            String comando = comandos[0];
            JSONUtil jsonUtil = new JSONUtil(activity.config);
            // The reply either starts with "EXCP:" or holds JSON with a "listaObjetos" array.
            return jsonUtil.controller(comando);
        }

        @Override
        protected void onPostExecute(String resp) {
            super.onPostExecute(resp);
            QRCODEColetaActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            try {
                // An error reply replaces the screen with its message and the retry button.
                if (resp.startsWith("EXCP:")) {
                    activity.mostraAviso(resp.substring(6));
                } else {
                    JSONObject jsonRoot = new JSONObject(resp);
                    JSONArray listaObjetos = jsonRoot.getJSONArray("listaObjetos");
                    // Each object is handled according to the suffix of its "objeto" name. Objects
                    // with other suffixes are skipped.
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
                            // With exactly one company it is selected automatically and the list
                            // step is skipped. With zero or several, the user must pick a row.
                            if (listaEmpresas.length() == 1) {
                                activity.empresaSelecionada = activity.empresas.get(0);
                                activity.selecionaEmpresa();
                            }
                        } else if (container.endsWith("AutorizacaoContainer")) {
                            boolean pontoPodeRegistrarQRCODE = jsonObject.getBoolean("pontoPodeRegistrarQRCODE");
                            // If authorized, scanning starts. Otherwise a warning is shown without
                            // the retry button.
                            if (pontoPodeRegistrarQRCODE) {
                                activity.colaboradorAutorizado();
                            } else {
                                activity.avisoQRCODE.setText(R.string.colaborador_nao_autorizado);
                                activity.avisoQRCODE.setVisibility(View.VISIBLE);
                            }
                        } else if (container.endsWith("ColaboradorContainer")) {
                            // mostra os dados do colaborador
                            activity.findViewById(R.id.painelBotoes).setVisibility(View.VISIBLE);
                            // Próximo stays hidden until the marking reply confirms success.
                            activity.proximo.setVisibility(View.GONE);
                            activity.txtPessoa.setText(jsonObject.getString("nome"));
                            activity.txtLotacao.setText(jsonObject.getString("lotacao"));
                            // The photo arrives as Base64 text, which is decoded to bytes and then
                            // to a Bitmap.
                            byte[] foto = Base64.decode(jsonObject.getString("foto"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(foto, 0, foto.length);
                            activity.imageColaborador.setImageBitmap(bitmap);
                            activity.imageColaborador.setVisibility(View.VISIBLE);
                            activity.txtPessoa.setVisibility(View.VISIBLE);
                            activity.txtLotacao.setVisibility(View.VISIBLE);
                        } else if (container.endsWith("ActionResponse")) {
                            String response = jsonObject.getString("response");
                            // Only this exact response text reveals Próximo. Any other leaves it
                            // hidden.
                            if (response.equals("ACTION_MARCACAO_COLABORADOR_QRCODE_OK")) {
                                activity.proximo.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Runs after every parsed reply, whatever objects it contained.
                    activity.processaListaEmpresas();
                    activity.findViewById(R.id.esperaPanel).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Malformed JSON is shown as a warning with the retry button.
                activity.mostraAviso(e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
