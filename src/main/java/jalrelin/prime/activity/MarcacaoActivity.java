/*
 * Lets a collaborator record a time punch for a chosen company, tagged with the device's Wi-Fi IP,
 * an accepted GPS fix and the device clock. onCreate checks GPS and Play Services and builds a
 * location client, which onStart connects. onConnected starts high-accuracy updates, and
 * onLocationChanged accepts the first fresh, precise fix, which enables the punch button through
 * registraPosicao. Every server call goes through processJSON, which sends a command string via
 * JSONUtil in the background. Its onPostExecute routes each returned object, by the suffix of its
 * "objeto" field, to the server clock, the company list, the punch table or the button. A request
 * holds one or more commands joined by "|", each made of fields joined by ";", so one round trip
 * can run an action and then a query.
 */
package jalrelin.prime.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalrelin.prime.R;
import jalrelin.prime.data.Empresa;
import jalrelin.prime.data.EmpresaAdapter;
import jalrelin.prime.utility.JSONUtil;
import jalrelin.prime.utility.Util;

public class MarcacaoActivity extends AppCompatActivity
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Null until onConnected reads the last known location or onLocationChanged accepts a fresh
     * fix; registraPosicao treats null as still waiting for GPS.
     */
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Passed to the Play Services error dialog so onActivityResult can recognise the result coming
     * back from it.
     */
    private static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 200;
    private LocationRequest mLocationRequest;
    TextView horarioServidor;
    Button botaoMarcar;
    ArrayList<Empresa> empresas;
    Empresa empresaSelecionada;
    LinearLayout passo2;
    Configuration config;
    ListView listaEmpresas;
    private TableLayout mTableLayout;
    /**
     * Copied from mLastLocation only when registraPosicao enables the button, so they stay 0 until
     * a fix is accepted; buttonMarcar sends them as decimal text.
     */
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Only ever incremented, once per rejected fix, and shown in the button text so the user sees
     * that updates are still arriving.
     */
    int countEsperando = 0;
    static final int MY_ID_REQUEST_READ_PHONE_STATE = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#800080")));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.activity_marcacao);

        botaoMarcar = findViewById(R.id.buttonMarcar);
        botaoMarcar.setEnabled(false);
        passo2 = findViewById(R.id.passo2);
        passo2.setVisibility(View.INVISIBLE);
        horarioServidor = findViewById(R.id.horarioServidor);
        listaEmpresas = findViewById(R.id.listaEmpresas);
        mTableLayout = findViewById(R.id.tableMarcacoes);

        // With the GPS provider off the screen finishes. If Play Services is missing, the recovery
        // dialog is shown and mGoogleApiClient stays null, so onStart does nothing until
        // onActivityResult builds and connects it.
        if (checkLocationEnabled()) {
            if (checkGooglePlayServices()) {
                buildGoogleApiClient();
            }
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.gps_desativado, Toast.LENGTH_LONG).show();
            finish();
        }
        // Without a saved configuration there is no server to reach, so the user is sent to
        // ConfigActivity. Otherwise a single request asks for both the server clock and the
        // collaborator's companies.
        config = new Util(this).getConfiguration();
        if (config == null) {
            Toast.makeText(this.getApplicationContext(), "Falta fazer configuracao", Toast.LENGTH_LONG).show();
            finish();
            Intent intent = new Intent(this, ConfigActivity.class);
            startActivity(intent);
        } else {
            new processJSON(this).execute("QUERY_HORA_SERVER" + "|" +
                    "QUERY_LISTA_EMPRESAS_DO_COLABORADOR");
        }
    }

    /**
     * Every menu item, including the up arrow enabled above, simply closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks in priority order: a mock-provider fix disables the button and plays an alarm; then a
     * missing fix keeps it disabled; only a real fix copies the coordinates and enables it.
     */
    public void registraPosicao() {
        if (isMockLocationEnabled()) {
            botaoMarcar.setText(R.string.gps_falso_detectado);
            botaoMarcar.setEnabled(false);
            botaoMarcar.refreshDrawableState();
            MediaPlayer mp = MediaPlayer.create(this, R.raw.alarme);
            // Each player frees itself when playback ends, so repeated alarms don't pile up open
            // players.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } else if (mLastLocation == null) {
            botaoMarcar.setText(R.string.aguardando_posicao_gps);
            botaoMarcar.setEnabled(false);
            botaoMarcar.refreshDrawableState();
        } else {
            latitude = mLastLocation.getLatitude();
            longitude = mLastLocation.getLongitude();
            botaoMarcar.setText(R.string.marcar);
            botaoMarcar.setEnabled(true);
            botaoMarcar.refreshDrawableState();
        }
    }

    /**
     * Sends two commands in one request: the punch, with the fields company id, device id,
     * latitude, longitude and epoch milliseconds; then the punch-history query for the same
     * company, so the table refreshes in the same round trip. Example: company "7" at -23.5, -46.6
     * gives
     * "ACTION_MARCACAO_COLABORADOR;7;App:<ip>;-23.5;-46.6;<ms>|QUERY_MARCACOES_DO_COLABORADOR_DIAS;7;10".
     */
    public void buttonMarcar(View v) {
        try {
            botaoMarcar.refreshDrawableState();
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The device id is "App:" plus the current Wi-Fi IPv4 address in dotted form, which
            // formatIpAddress builds from the int that WifiManager returns.
            String mDeviceId = "App:" + Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            String strLatitude = latitude + "";
            String strLongitude = longitude + "";


            // This is the phone's own clock in milliseconds; the server time shown on screen comes
            // separately from the HoraServerContainer reply.
            long agora = new Date().getTime();
            new processJSON(this).execute("ACTION_MARCACAO_COLABORADOR" + ";" +
                    empresaSelecionada.getId() + ";" + mDeviceId + ";" + strLatitude + ";" +
                    strLongitude + ";" + agora + "|" + "QUERY_MARCACOES_DO_COLABORADOR_DIAS;" +
                    empresaSelecionada.getId() + ";" + 10);
            Toast.makeText(this, "Aguarde...", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(this, "Erro 1 ao obter localização do dispositivo.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds a new adapter over the current empresas list and replaces the click listener. A tap
     * stores the chosen company and loads its punches through selecionaEmpresa.
     */
    public void processaListaEmpresas() {
        EmpresaAdapter adapter = new EmpresaAdapter(this, empresas);
        listaEmpresas.setAdapter(adapter);

        listaEmpresas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                empresaSelecionada = adapter.getItem(position);//Selecionado pelo usuário
                selecionaEmpresa();
            }
        });
    }

    /**
     * Requests the selected company's punch history with the same query and value 10 used after a
     * punch, then reveals the step-two panel and the button.
     */
    private void selecionaEmpresa() {
        //Envia query das marcações do colaborador na empresa selecionada
        new processJSON(this).execute("QUERY_MARCACOES_DO_COLABORADOR_DIAS;" +
                empresaSelecionada.getId() + ";" + 10);
        passo2.setVisibility(View.VISIBLE);
        botaoMarcar.setVisibility(View.VISIBLE);
    }

    /**
     * Updates are removed before disconnecting, because stopLocationUpdates only acts while the
     * client is still connected.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * When Play Services is unavailable, shows the recovery dialog and returns false; the dialog's
     * outcome arrives in onActivityResult under REQUEST_CODE_RECOVER_PLAY_SERVICES.
     */
    private boolean checkGooglePlayServices() {
        int status_code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status_code != ConnectionResult.SUCCESS) {
            //Existem erros referentes ao Google Play Services
            //Recuperar o erro, mostrando uma caixa de diálogo com retorno
            GooglePlayServicesUtil.getErrorDialog(status_code,
                    this,
                    REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
            return false;
        }
        return true;
    }

    /**
     * Registers this activity for connection callbacks and failures but does not connect;
     * connecting happens in onStart or onActivityResult.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * After a successful recovery the client is built if needed and connected, unless it is
     * already connecting or connected; a cancelled recovery closes the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if (resultCode == RESULT_OK) {
                //Tentar novamente a conexão
                if (mGoogleApiClient == null) {
                    buildGoogleApiClient();
                }
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Google Play Services deve ser instalado.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * The connection is reopened on every start because onStop disconnects it; each reconnect runs
     * onConnected and restarts location updates.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * The last known location may be null or old, and registraPosicao is not called here, so the
     * button stays disabled until onLocationChanged accepts a fix.
     */
    @Override
    public void onConnected(Bundle arg0) {
        // Obtém a última localização conhecida
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        createLocationRequest();
    }

    /**
     * Returns false when there is no fix yet, which lets registraPosicao fall through to its
     * waiting branch.
     */
    private boolean isMockLocationEnabled() {
        boolean isMock = false;
        if(mLastLocation != null){
            isMock = mLastLocation.isFromMockProvider();
        }
        return isMock;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Asks for a fix every 1000 ms, at most every 500 ms, at high accuracy. It runs from
     * onConnected, so requestLocationUpdates always gets a connected client.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        startLocationUpdates();
    }

    /**
     * Accepts a fix only if it is under 30,000 ms old and accurate to under 30 m. A fix 12 s old
     * at 8 m is stored, enables the button and stops updates. A fix 45 s old, or one at 50 m, only
     * increments countEsperando and keeps the button disabled.
     */
    @Override
    public void onLocationChanged(Location location) {
        long agora = System.currentTimeMillis();
        long tempoLocation = location.getTime();
        long diffTempo = agora - tempoLocation;
        System.out.println("Tempo transcorrido " + (diffTempo / 1000) + " segundos, precisao em metros " + location.getAccuracy());
        if ((agora - tempoLocation) < (1000 * 30) && location.getAccuracy() < 30) {
            mLastLocation = location;
            registraPosicao();
            stopLocationUpdates();
        } else {
            countEsperando++;
            botaoMarcar.setText(this.getApplicationContext().getString(R.string.esperando_posicao, countEsperando));
            botaoMarcar.setEnabled(false);
            botaoMarcar.refreshDrawableState();
        }
    }

    /**
     * Guarded because removing updates needs a connected client, and onLocationChanged and onStop
     * may both reach here.
     */
    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Only the GPS provider is checked, so a device with network-only location counts as disabled
     * and the screen closes.
     */
    private boolean checkLocationEnabled() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        if (lm != null) {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return gps_enabled;
    }

    /**
     * Holds the activity through a WeakReference so a pending request doesn't keep a closed screen
     * in memory; each execute call uses only its first string as the whole command.
     */
    private static class processJSON extends AsyncTask<String, String, String> {

        private WeakReference<MarcacaoActivity> activityReference;

        processJSON(MarcacaoActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... comandos) {
            // If the activity is already gone the task returns null and sends nothing.
            MarcacaoActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            //Envia a requisicao para o servidor
            String comandoEnviar = comandos[0];
            // Reads activity.config, which onCreate sets before any task is started.
            JSONUtil jsonUtil = new JSONUtil(activity.config);
            String response = jsonUtil.controller(comandoEnviar);
            return response;
        }

        @Override
        protected void onPostExecute(String resp) {
            super.onPostExecute(resp);
            MarcacaoActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            JSONArray jsonArray;
            JSONObject jsonObject;
            String container;
            try {
                // Replies starting with the "EXCP:" marker are errors or refused operations; the
                // text after the marker is shown as a toast.
                if (resp.startsWith("EXCP:")) {
                    //Excecao ou operação não permitida
                    String mens = resp.substring(6);
                    Toast.makeText(activity, mens,
                            Toast.LENGTH_LONG).show();
                } else {//Comando ok
                    // A success reply is an object whose "listaObjetos" array holds typed
                    // containers, matched below by suffix. One reply can carry several of them,
                    // e.g. the server clock and the company list from the first request.
                    jsonObject = new JSONObject(resp);
                    jsonArray = jsonObject.getJSONArray("listaObjetos");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        container = jsonObject.getString("objeto");

                        if (container.endsWith("HoraServerContainer")) {
                            activity.horarioServidor.setText(jsonObject.getString("horaServer"));
                        } else if (container.endsWith("ActionResponse")) {
                            if (jsonObject.getString("response").equals("ACTION_MARCACAO_COLABORADOR_OK")) {
                                MediaPlayer mp = MediaPlayer.create(activity, R.raw.marcou);
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                                activity.botaoMarcar.setText(R.string.marcacao_realizada);
                                activity.botaoMarcar.setEnabled(false);
                                activity.botaoMarcar.refreshDrawableState();
                            }
                        } else if (container.endsWith("ListaMarcacaoContainer")) {
                            //Limpa a tabela dos dados antigos
                            activity.mTableLayout.removeAllViewsInLayout();
                            TableRow trCabec = new TableRow(activity);
                            TextView tvCabec1 = new TextView(activity);
                            tvCabec1.setText(R.string.dia);
                            tvCabec1.setTextColor(Color.GRAY);
                            tvCabec1.setBackgroundColor(Color.parseColor("#f0f0f0"));
                            tvCabec1.setPadding(10, 20, 2, 20);
                            trCabec.addView(tvCabec1);

                            TextView tvCabec2 = new TextView(activity);
                            tvCabec2.setText(R.string.marcacoes);
                            tvCabec2.setTextColor(Color.GRAY);
                            tvCabec2.setBackgroundColor(Color.parseColor("#f0f0f0"));
                            tvCabec2.setPadding(10, 20, 2, 20);
                            trCabec.addView(tvCabec2);
                            // Rows are added with the table's own layout params, so each row takes
                            // the same sizing as the table.
                            activity.mTableLayout.addView(trCabec, activity.mTableLayout.getLayoutParams());

                            JSONArray listaDias = jsonObject.getJSONArray("marcacoesDia");
                            for (int j = 0; j < listaDias.length(); j++) {
                                JSONObject dia = listaDias.getJSONObject(j);

                                String diaStr = dia.getString("dia");
                                String marcacoesStr = dia.getString("marcacoes");
                                TableRow trData = new TableRow(activity);
                                TextView tvData1 = new TextView(activity);
                                tvData1.setText(diaStr);
                                tvData1.setTextColor(Color.GRAY);
                                tvData1.setPadding(10, 2, 2, 2);
                                trData.addView(tvData1);

                                TextView tvData2 = new TextView(activity);
                                tvData2.setText(marcacoesStr);
                                tvData2.setTextColor(Color.GRAY);
                                tvData2.setPadding(10, 2, 2, 2);
                                trData.addView(tvData2);

                                activity.mTableLayout.addView(trData, activity.mTableLayout.getLayoutParams());

                            }
                        } else if (container.endsWith("ListaEmpresaContainer")) {
                            // The company list is replaced, not merged. With exactly one company
                            // it is selected at once, which fires another request for its punches.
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
                            //Se possui apenas uma empresa ja joga direto
                            if (listaEmpresas.length() == 1) {
                                activity.empresaSelecionada = activity.empresas.get(0);
                                activity.selecionaEmpresa();
                            }
                        }
                    }
                    // Runs after every successful reply, not only company replies, so the list
                    // adapter is rebuilt from empresas each time and the loading panel is hidden.
                    activity.processaListaEmpresas();
                    activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }

}
