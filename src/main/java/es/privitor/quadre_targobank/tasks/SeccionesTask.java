/*
 * Runs the splash-screen startup: it applies the saved app language, downloads the section list
 * and the notification messages, counts the unread ones, then opens MenuActivity and closes the
 * splash. doInBackground does the network work and returns an error code. onPostExecute shows a
 * toast for each failure case, caches the sections JSON under its URL in the "quadre" preferences
 * when it changed, and holds the splash until three seconds have passed since the task started.
 * Every outcome starts the menu, and the context must be a SplashActivity for the casts there.
 */
package es.privitor.quadre_targobank.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import es.privitor.quadre_targobank.MenuActivity;
import es.privitor.quadre_targobank.QuadreApplication;
import es.privitor.quadre_targobank.SplashActivity;
import es.privitor.quadre_targobank.bls.NotificacionesBL;
import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.NotificacionMensajeModel;
import es.privitor.quadre_targobank.models.NotificacionesListResponseModel;
import es.privitor.quadre_targobank.models.ResultadoGetModel;
import es.privitor.quadre_targobank.parsers.QuadreParser;
import es.privitor.quadre_targobank.utils.HttpUtil;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class SeccionesTask extends AsyncTask<String, Long, Integer> {
    
    // @formatter:off
    private int ERROR_NINGUNO       = 0;
    /**
     * Same code values as in ListadoTask, but here onPostExecute does branch on them.
     */
    private int ERROR_EXCEPCION     = 1;
    private int ERROR_JSON          = 2;
    // @formatter:on

    private Context context;
    private ResultadoGetModel resultado;
    
    /**
     * Millisecond timestamps: fechaInicio is set when doInBackground starts and fechaFin just
     * before the minimum-time check.
     */
    private long fechaInicio;
    private long fechaFin;

    private NotificacionesListResponseModel notificacionesListResponseModel;

    /**
     * Being private, the no-argument constructor leaves the Context constructor as the only public
     * way to build the task.
     */
    @SuppressWarnings("unused")
    private SeccionesTask() {}
    
    public SeccionesTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        
        this.resultado = null;

        this.notificacionesListResponseModel = null;
        
        fechaInicio = new Date().getTime();

        // The language code is stored under IDIOMA; when it is absent the device's locale is left
        // alone.
        final String idioma = this.context.getSharedPreferences("quadre", Context.MODE_PRIVATE).getString("IDIOMA", null);
        
        if (idioma != null) {
            // Establecemos el idioma guardado en la aplicación
            Resources res = context.getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Lower-cased before use, so a stored "CA" becomes locale "ca"; updateConfiguration
            // applies it to the app's Resources for later string lookups.
            conf.locale = new Locale(idioma.toLowerCase());
            res.updateConfiguration(conf, dm);
        }
        
        HttpUtil httpUtil = new HttpUtil();
        try {
            this.resultado = httpUtil.getS(QuadreConstants.getURL_SECCIONES(this.context), this.context);
            
            
            // Si tenemos idioma y es catalan le paso es_CA
            final String idiomaMensajes;
            if (idioma != null && idioma.equals("ca")) {
                idiomaMensajes = "es_CA";
            } else {
                // Any other saved language, or none, sends the default locale's string form, such
                // as es_ES.
                idiomaMensajes = Locale.getDefault().toString();
            }
            
            // Any exception thrown here goes to the outer catch, so the task reports
            // ERROR_EXCEPCION even though the sections were already fetched.
            this.notificacionesListResponseModel = NotificacionesBL.getNotificacionesListado(Settings.Secure.getString(SeccionesTask.this.context.getContentResolver(), Settings.Secure.ANDROID_ID), "4", idiomaMensajes, context);
            // The count stays 0 when the response is null or its resultado is not
            // RESULTADO_SI_MENSAJES, and it is stored on the QuadreApplication instance either
            // way.
            int mensajesNoLeidos = 0;
            if (this.notificacionesListResponseModel != null && NotificacionesListResponseModel.RESULTADO_SI_MENSAJES.equals(this.notificacionesListResponseModel.getResultado())) {
                for (NotificacionMensajeModel notificacion : this.notificacionesListResponseModel.getMensajes()) {
                    if (NotificacionMensajeModel.MENSAJE_NO_LEIDO.equals(notificacion.getLeido())) {
                        mensajesNoLeidos++;
                    }
                }
            }
            ((QuadreApplication)this.context.getApplicationContext()).notificacionesNoLeidas = mensajesNoLeidos;
            
            try {
                // Parsed only to check that the response is valid; the returned value is not used
                // here.
                QuadreParser.string2secciones(this.resultado.getRespuesta().toString());
            } catch(JSONException e) {
                return ERROR_JSON;
            }
        } catch (Exception e) {
            return ERROR_EXCEPCION;
        }
        return ERROR_NINGUNO;
    }
    
    @Override
    protected void onPostExecute(Integer codigo) {
    super.onPostExecute(codigo);
        
        // Each branch below starts this same intent and finishes the splash; they differ only in
        // the toast shown and in whether the cache is updated.
        Intent intent = new Intent(context, MenuActivity.class);
        
        // Caso de excepción
        if (codigo == ERROR_EXCEPCION) {
            Toast.makeText(context, "Revise su conexi\u00f3n a Internet", Toast.LENGTH_LONG).show();
            ((SplashActivity) context).startActivity(intent);
            ((SplashActivity) context).finish();
            return;
        }

        // revisamos resultado
        if(this.resultado == null || this.resultado.getRespuesta()==null||this.resultado.getRespuesta().toString().equals("")) {
            // No hay resultado...aviso de error
            Toast.makeText(context, "Error obteniendo secciones", Toast.LENGTH_LONG).show();
            ((SplashActivity) context).startActivity(intent);
            ((SplashActivity) context).finish();
            return;
        }

        // Si hay error lo mostramos
        if(codigo == ERROR_JSON) {
        	Toast.makeText(context, "Error interpretando respuesta del servidor", Toast.LENGTH_LONG).show();
            ((SplashActivity) context).startActivity(intent);
            ((SplashActivity) context).finish();
        } else {
            // Compared with the cached copy so that preferences are written only when the sections
            // JSON has changed.
            String resultadoCacheado = this.context.getSharedPreferences("quadre", Context.MODE_PRIVATE).getString(QuadreConstants.getURL_SECCIONES(context), null);
            
            if(resultadoCacheado == null || !resultadoCacheado.equals(this.resultado.getRespuesta().toString())) {
                SharedPreferences.Editor ed = this.context.getSharedPreferences("quadre", Context.MODE_PRIVATE).edit();
                ed.putString(QuadreConstants.getURL_SECCIONES(context), this.resultado.getRespuesta().toString());
                ed.commit();
            }
            
            fechaFin = new Date().getTime();
            
            // Añadimos un retardo para mostrar el splash al menos tres segundos:
            // esperamos lo que falte hasta completarlos
            if( ( fechaFin - fechaInicio ) < 3000 ) {
                try {
                    // Sleeps the rest of the 3000 ms: after 1200 ms the wait is 1800 ms, and at
                    // 3000 ms or more there is no wait. This runs in onPostExecute, on the UI
                    // thread.
                    Thread.sleep(3000 - (fechaFin - fechaInicio));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            ((SplashActivity) context).startActivity(intent);
            ((SplashActivity) context).finish();
        }
    }    

}
