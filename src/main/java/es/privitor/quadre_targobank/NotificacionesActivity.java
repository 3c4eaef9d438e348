/*
 * Lists the device's notifications and opens one in NotificacionDetalleActivity when tapped.
 * onCreate applies the stored locale, works out the language code to send, and registers a local
 * receiver for "nueva_notificacion" that recreates the screen; onDestroy unregisters it. Every
 * onResume starts NotificacionesListadoTask, which fetches the list off the UI thread and binds it
 * to the ListView through NotificacionesAdapter. Back closes the side menu if it is open,
 * otherwise it returns to MenuActivity.
 */
package es.privitor.quadre_targobank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.privitor.quadre_targobank.adapters.NotificacionesAdapter;
import es.privitor.quadre_targobank.bls.NotificacionesBL;
import es.privitor.quadre_targobank.models.NotificacionMensajeModel;
import es.privitor.quadre_targobank.models.NotificacionesListResponseModel;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;

public class NotificacionesActivity extends QuadreBaseActivity {

    private LinearLayout layoutProgress;
    /**
     * Holds the stored language at first; after onCreate it holds the code sent with the listing
     * request.
     */
    private String idioma;

    private ListView listNotificaciones;

    private String androidId;

    /**
     * Back closes the side menu while its overlay is visible, otherwise it goes to MenuActivity;
     * with no overlay view the default handling applies.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (layoutOpaco != null)) {
            if (layoutOpaco.getVisibility() == View.VISIBLE) {
                cerrarMenu(true);
                return true;
            } else {
                abrirMenuInicial();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences("quadre", MODE_PRIVATE);
        // Applied before setContentView so the layout inflates in the chosen language.
        idioma = settings.getString("IDIOMA", null);

        if (idioma != null) {
            Resources res = getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(idioma.toLowerCase(Locale.US));
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.notificaciones_layout);

        cargarVistasQuadre();
        textCabecera.setText(getResources().getString(R.string.menuNotificacionesMay));

        listNotificaciones = (ListView) findViewById(R.id.listNotificaciones);

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

        // The device id sent with every listing request.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only a stored "ca" maps to "es_CA". Any other value, including null, falls back to
        // Locale.getDefault().toString(), which gives a form such as "es_ES".
        if (idioma != null && idioma.equals("ca")){
            idioma = "es_CA";
        }else{
            idioma = Locale.getDefault().toString();
        }

        // The receiver lives from here until onDestroy; each "nueva_notificacion" broadcast calls
        // recreate.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("nueva_notificacion"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is fetched on every resume, so returning from the detail screen or a recreate
        // loads it again.
        new NotificacionesListadoTask(androidId, "4", idioma).execute();
    }

    /**
     * Finishes this screen and returns to MenuActivity; FLAG_ACTIVITY_CLEAR_TOP reuses a menu
     * already in the task and closes the screens above it.
     */
    private void abrirMenuInicial() {
        Intent intent = new Intent(NotificacionesActivity.this, MenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.from_left, R.anim.to_right);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // recreate rebuilds the activity, so onCreate and onResume run again and the list is
            // requested anew.
            recreate();
        }
    };


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    //----------------------- TAREAS ASINCRONAS -----------------------//
    private class NotificacionesListadoTask extends AsyncTask<String, Integer, Integer> {

        private NotificacionesListResponseModel notificacionesListResponseModel;

        /**
         * Result codes returned by doInBackground and handled in onPostExecute.
         */
        private final static int ERROR_NINGUNO = 0;
        private static final int ERROR_INTERNET = 2;
        private static final int ERROR_JSON = 3;

        private String idDispositivo;
        private String idEmpresa;
        private String idIdioma;

        private NotificacionesListadoTask() {
        }

        public NotificacionesListadoTask(String idDispositivo, String idEmpresa, String idIdioma) {
            super();

            this.idDispositivo = idDispositivo;
            this.idEmpresa = idEmpresa;
            this.idIdioma = idIdioma;
        }

        @Override
        protected void onPreExecute() {
            layoutProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Network call off the UI thread; IOException and JSONException map to their
                // codes, and other exceptions are not caught.
                notificacionesListResponseModel = NotificacionesBL.getNotificacionesListado(idDispositivo, idEmpresa, idIdioma, NotificacionesActivity.this);
            } catch (IOException e) {
                //Error de conexion
                e.printStackTrace();
                return ERROR_INTERNET;
            } catch (JSONException e) {
                //Error de estructura del JSON
                e.printStackTrace();
                return ERROR_JSON;
            }

            return ERROR_NINGUNO;
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            layoutProgress.setVisibility(View.GONE);

            switch (result) {
                case ERROR_NINGUNO:
                    // If resultado is anything other than RESULTADO_SI_MENSAJES, a "no results"
                    // toast appears. The adapter is still built from getMensajes() either way.
                    if (notificacionesListResponseModel.getResultado().intValue() != NotificacionesListResponseModel.RESULTADO_SI_MENSAJES.intValue()) {
                        Toast.makeText(NotificacionesActivity.this, R.string.comun_no_resultados, Toast.LENGTH_LONG).show();
                    }

                    NotificacionesAdapter notifAdapter = new NotificacionesAdapter(NotificacionesActivity.this, notificacionesListResponseModel.getMensajes());
                    listNotificaciones.setAdapter(notifAdapter);

                    // Set again on each successful load. The tapped model goes as a Serializable
                    // under "NOTIFICACION", the key the detail screen reads.
                    listNotificaciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            NotificacionMensajeModel notificacion = (NotificacionMensajeModel) listNotificaciones.getItemAtPosition(position);

                            Intent intent = new Intent(NotificacionesActivity.this,
                                    NotificacionDetalleActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("NOTIFICACION", notificacion);
                            intent.putExtras(bundle);
                            startActivity(intent);

                            // The slide direction depends on whether the layout contains a
                            // layoutOpaco view.
                            if (findViewById(R.id.layoutOpaco) != null)
                                overridePendingTransition(R.anim.from_right, R.anim.to_left);
                            else overridePendingTransition(R.anim.from_left, R.anim.to_right);
                        }
                    });

                    break;
                case ERROR_INTERNET:
                    Toast.makeText(NotificacionesActivity.this, R.string.comun_no_internet, Toast.LENGTH_LONG).show();
                    break;
                case ERROR_JSON:
                    Toast.makeText(NotificacionesActivity.this, R.string.comun_error_json, Toast.LENGTH_LONG).show();
                    break;
            }
        }

    }
}
