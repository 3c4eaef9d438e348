/*
 * Acts as a screen-less relay for a tapped notification: it opens the notification's URL, if there
 * is one, in whatever app handles ACTION_VIEW. It then reports the message as read on a background
 * task and finishes once that report returns. The caller must pass a NotificacionMensajeModel
 * under the extra "NOTIFICACION"; onCreate stores it in a field, and the inner task later reads
 * the message id from it. No layout is set and both exits suppress transition animations, so the
 * activity never shows anything of its own.
 */
package es.privitor.quadre_targobank;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import es.privitor.quadre_targobank.bls.NotificacionesBL;
import es.privitor.quadre_targobank.models.NotificacionLeidaResponseModel;
import es.privitor.quadre_targobank.models.NotificacionMensajeModel;

import java.io.IOException;

import org.json.JSONException;

public class FakeNotificacionDetalleActivity extends Activity {

    private NotificacionMensajeModel notificacion;
    private String androidId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notificacion = (NotificacionMensajeModel) getIntent().getExtras().get("NOTIFICACION");
        if (notificacion.getUrl()!=null && !notificacion.getUrl().isEmpty()) {
            if (!notificacion.getUrl().startsWith("http://") && !notificacion.getUrl().startsWith("https://")) {
                notificacion.setUrl("http://"+notificacion.getUrl());
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(notificacion.getUrl()));
            startActivity(i);
            overridePendingTransition(0,0);
        }

        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The read report is sent whether or not a URL was opened; the task receives the device's
        // ANDROID_ID and the fixed value "4" as its two ids, and it ignores execute's parameters.
        new NotificacionLeidaTask(androidId, "4").execute();
    }

    class NotificacionLeidaTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Result codes passed from doInBackground to onPostExecute; no code path returns 1.
         */
        private static final int ERROR_NINGUNO = 0;
        private static final int ERROR_INTERNET = 2;
        private static final int ERROR_JSON = 3;

        private String idDispositivo;
        private String idEmpresa;
        private NotificacionLeidaResponseModel notificacionLeidaResponseModel;

        private NotificacionLeidaTask() {}

        public NotificacionLeidaTask(String idDispositivo, String idEmpresa) {
            this.idDispositivo = idDispositivo;
            this.idEmpresa = idEmpresa;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Runs off the UI thread; network and JSON failures are caught separately and
                // mapped to ERROR_INTERNET and ERROR_JSON, while success stores the response and
                // returns ERROR_NINGUNO.
                notificacionLeidaResponseModel = NotificacionesBL.notificacionLeida(idDispositivo, idEmpresa, notificacion.getIdMensaje(), FakeNotificacionDetalleActivity.this);
            } catch (IOException e) {
                e.printStackTrace();
                return ERROR_INTERNET;
            } catch (JSONException e) {
                e.printStackTrace();
                return ERROR_JSON;
            }
            return ERROR_NINGUNO;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            switch (result) {
                case ERROR_NINGUNO:
                    ((QuadreApplication) getApplicationContext()).notificacionesNoLeidas--;
                    break;
                case ERROR_INTERNET:
                    Toast.makeText(FakeNotificacionDetalleActivity.this, R.string.comun_no_internet, Toast.LENGTH_LONG).show();
                    break;
                case ERROR_JSON:
                    Toast.makeText(FakeNotificacionDetalleActivity.this, R.string.comun_error_json, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }

            // Every result, failures included, ends the activity here, after any toast has been
            // queued.
            finish();
            overridePendingTransition(0, 0);
        }


    }
}
