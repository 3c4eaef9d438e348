/*
 * Shows one notification received in the "NOTIFICACION" extra: its title, a date adjusted by the
 * device time zone, its body, and a link button when a URL is present. onCreate applies the stored
 * "IDIOMA" locale before inflating the layout. If the message is unread, it starts
 * NotificacionLeidaTask to report it read, and on success that task lowers the application-wide
 * unread counter. A message with no body triggers the link button and closes at once. Back and the
 * close button return to the list through abrirNotificaciones, unless the side-menu overlay is
 * showing.
 */
package es.privitor.quadre_targobank;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.privitor.quadre_targobank.bls.NotificacionesBL;
import es.privitor.quadre_targobank.models.NotificacionLeidaResponseModel;
import es.privitor.quadre_targobank.models.NotificacionMensajeModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

public class NotificacionDetalleActivity extends QuadreBaseActivity {

    private Button buttonCerrar;

    private TextView textTitulo;
    private TextView textFecha;
    private TextView textDetalle;
    private Button buttonEnlace;

    private LinearLayout layoutProgress;

    private NotificacionMensajeModel notificacion;

    private String androidId;

    /**
     * Back first closes the side menu while its overlay, layoutOpaco from the base class, is
     * visible; otherwise it goes to the list. When layoutOpaco is null the default back handling
     * applies.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (layoutOpaco != null)) {
            if (layoutOpaco.getVisibility() == View.VISIBLE){
                cerrarMenu(true);
                return true;
            }
            else {
                abrirNotificaciones();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The locale must be set before setContentView so the inflated layout and strings use the
        // chosen language; the stored code is lowercased, e.g. "ES" becomes "es".
        SharedPreferences settings = getSharedPreferences("quadre", MODE_PRIVATE);
        String idioma = settings.getString("IDIOMA", null);

        if (idioma != null) {
            Resources res = getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(idioma.toLowerCase(Locale.US));
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.notificacion_detalle_layout);

        cargarVistasQuadre();
        textCabecera.setText(getResources().getString(R.string.menuNotificacionesMay));

        Bundle bundle = this.getIntent().getExtras();
        // The extra is required: without a bundle or notification the calls below throw and the
        // screen fails to open.
        notificacion = (NotificacionMensajeModel) bundle.get("NOTIFICACION");

        layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);

        buttonCerrar = (Button) findViewById(R.id.buttonCerrar);
        buttonCerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                abrirNotificaciones();
            }
        });

        textTitulo = (TextView) findViewById(R.id.textTitulo);
        textTitulo.setText(notificacion.getTitulo());

        // The time zone's offset for that instant is added to the millisecond value before
        // formatting; for UTC+1 that adds 3,600,000 ms, one hour.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        textFecha = (TextView) findViewById(R.id.textFecha);
        try {
            long ldt = notificacion.getFechaDate().getTime();
            long offset = TimeZone.getDefault().getOffset(ldt);
            long ldt_local = ldt + offset;
            String fechaLocal = simpleDateFormat.format(ldt_local);
                    textFecha.setText(fechaLocal);
        } catch (Exception e) {
            textFecha.setText("");
        }

        textDetalle = (TextView) findViewById(R.id.textDetalle);
        textDetalle.setText(notificacion.getCuerpo());

        buttonEnlace = (Button) findViewById(R.id.buttonEnlace);

        // The button is shown and given a listener only when the URL is non-null and non-empty;
        // otherwise it stays hidden with no listener.
        if (notificacion.getUrl() != null && !notificacion.getUrl().isEmpty()) {
            buttonEnlace.setVisibility(View.VISIBLE);

            buttonEnlace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!notificacion.getUrl().startsWith("http://") && !notificacion.getUrl().startsWith("https://")) {
                        notificacion.setUrl("http://" + notificacion.getUrl());
                    }

                    Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificacion.getUrl()));
                    startActivity(navIntent);
                    // The slide direction depends on whether the current layout contains a
                    // layoutOpaco view.
                    if (findViewById(R.id.layoutOpaco) != null)
                        overridePendingTransition(R.anim.from_right, R.anim.to_left);
                    else overridePendingTransition(R.anim.from_left, R.anim.to_right);
                }
            });
        } else {
            buttonEnlace.setVisibility(View.GONE);
        }

        // Only unread messages are reported: those whose leido is null or equals MENSAJE_NO_LEIDO.
        // The device's ANDROID_ID and the fixed "4" are passed as idDispositivo and idEmpresa.
        if (notificacion.getLeido() == null || notificacion.getLeido().intValue() == NotificacionMensajeModel.MENSAJE_NO_LEIDO.intValue()) {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            new NotificacionLeidaTask(androidId, "4").execute();
        }

        //Si el mensaje es solo con link, apertura directa
        if (notificacion.getCuerpo() == null || notificacion.getCuerpo().isEmpty()){
            // With an empty or null body the link button is clicked in code, and the screen then
            // closes with no animation. If there is no URL, no listener was set, so the click does
            // nothing and the screen simply closes.
            buttonEnlace.performClick();
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Goes back to the notification list and passes the header text as TEXT_CABECERA.
     * FLAG_ACTIVITY_CLEAR_TOP reuses a list already in the task and closes anything above it; this
     * screen then finishes.
     */
    private void abrirNotificaciones() {
        Intent intent = new Intent(NotificacionDetalleActivity.this, NotificacionesActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("TEXT_CABECERA", getResources().getString(R.string.menuNotificaciones));
        intent.putExtras(bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.from_left, R.anim.to_right);
    }


    //----------------------- TAREAS ASINCRONAS -----------------------//
    private class NotificacionLeidaTask extends AsyncTask<String, Integer, Integer> {

        private NotificacionLeidaResponseModel notificacionLeidaResponseModel;

        /**
         * Result codes returned by doInBackground and handled in onPostExecute.
         */
        private final static int ERROR_NINGUNO = 0;
        private static final int ERROR_INTERNET = 2;
        private static final int ERROR_JSON = 3;

        private String idDispositivo;
        private String idEmpresa;

        private NotificacionLeidaTask() {
        }

        public NotificacionLeidaTask(String idDispositivo, String idEmpresa) {
            super();

            this.idDispositivo = idDispositivo;
            this.idEmpresa = idEmpresa;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so the progress layout is visible while
            // the call is in flight.
            layoutProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Runs off the UI thread. IOException becomes ERROR_INTERNET and JSONException
                // becomes ERROR_JSON; any other exception is not caught here.
                notificacionLeidaResponseModel =  NotificacionesBL.notificacionLeida(idDispositivo, idEmpresa, notificacion.getIdMensaje(), NotificacionDetalleActivity.this);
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

            switch(result){
                case ERROR_NINGUNO:
                    ((QuadreApplication) getApplicationContext()).notificacionesNoLeidas--;
                    break;
                case ERROR_INTERNET:
                    Toast.makeText(NotificacionDetalleActivity.this, R.string.comun_no_internet, Toast.LENGTH_LONG).show();
                    break;
                case ERROR_JSON:
                    Toast.makeText(NotificacionDetalleActivity.this, R.string.comun_error_json, Toast.LENGTH_LONG).show();
                    break;
            }
        }

    }
}
