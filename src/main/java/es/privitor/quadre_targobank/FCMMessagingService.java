/*
 * Firebase messaging service that turns each incoming data message into a system notification and
 * registers each new token with the server. A message's title, message, url_mensaje and id_mensaje
 * fields fill a NotificacionMensajeModel, which goes to the screen opened by tapping the
 * notification. The unread counter on QuadreApplication is then incremented and a local
 * "nueva_notificacion" broadcast is sent. Token registration runs on an AsyncTask that posts the
 * device id, token, language, the development flag saved by EntornoActivity and, when the last GPS
 * fix can be geocoded, a coarse location. A launcher bitmap is cached in a static field from
 * onCreate to onDestroy, and on Android 8+ the channel is created in onCreate before any
 * notification uses it.
 */
package es.privitor.quadre_targobank;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.NotificacionMensajeModel;
import es.privitor.quadre_targobank.utils.HttpUtilPost;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FCMMessagingService extends FirebaseMessagingService {

    private static String TAG = "GCMIntentService";
    /**
     * Shared by all notifications. It is decoded in onCreate, recycled and cleared in onDestroy,
     * and decoded again on demand if a message arrives while it is null.
     */
    private static Bitmap largeIcon = null;
    /**
     * Channel id given to every notification builder. On Android 8+ the channel with this id must
     * exist for the notifications to show.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "es.privitor.quadre_targobank.NOTIFICATION_CHANNEL_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        // Channels exist only from API 26. Creating one again with the same id does not add a
        // duplicate, so doing this on every service start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (largeIcon != null) {
            largeIcon.recycle();
            largeIcon = null;
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // Instance ID token to your app server.
        registerToken(getApplicationContext(), refreshedToken);
    }

    /**
     * Hands the token to UpdateTokenTask so the network post runs off the main thread. The task
     * keeps the context for preferences, the device id and location lookups.
     */
    public void registerToken(Context context, String gcm_token) {

        new UpdateTokenTask(context).execute(gcm_token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("GCM", "RECIEVED A MESSAGE");
        generateNotification(remoteMessage);
    }

    private void generateNotification(RemoteMessage remoteMessage) {

        //Sacamos los datos Json de los atributos custom
        String title = remoteMessage.getData().get("title");
        String mensaje = remoteMessage.getData().get("message");
        String urlMensaje = remoteMessage.getData().get("url_mensaje");
        // id_mensaje must be present and a decimal integer. Integer.valueOf throws
        // NumberFormatException for null or non-numeric text, and then no notification is built.
        // The other three fields may be absent.
        Integer idMensaje = Integer.valueOf(remoteMessage.getData().get("id_mensaje"));
        // Sent time in milliseconds since the epoch, formatted below in UTC like the dates of the
        // server's list, which the screens turn into the device's time.
        Long sendTime = remoteMessage.getSentTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        NotificacionMensajeModel notificacion = new NotificacionMensajeModel();
        notificacion.setUrl(urlMensaje);
        notificacion.setCuerpo(mensaje);
        notificacion.setTitulo(title);
        notificacion.setIdMensaje(idMensaje);
        notificacion.setFecha(sdf.format(new Date(sendTime)));

        Intent intent;
        // Messages without a url open NotificacionDetalleActivity, clearing any activities above
        // an existing instance of it. Messages with a url open FakeNotificacionDetalleActivity
        // without that flag. Both receive the model as a Serializable extra under NOTIFICACION.
        if(urlMensaje == null || urlMensaje.isEmpty()) {
            intent = new Intent(getApplicationContext(), NotificacionDetalleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }else{
            intent = new Intent(getApplicationContext(), FakeNotificacionDetalleActivity.class);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("NOTIFICACION", notificacion);
        intent.putExtras(bundle);

        // Every notification shares request code 0, so FLAG_UPDATE_CURRENT puts this message's
        // extras in the pending intent; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // onDestroy may have recycled and cleared the cached icon, so it is decoded again here. If
        // decoding still yields null, the notification is built without a large icon.
        if (largeIcon == null) {
            largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher);
        }

        // BigTextStyle lets the expanded notification show the whole message instead of one
        // truncated line. Auto-cancel removes the notification when it is tapped.
        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(mensaje)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(contentIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje));

        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 makes each new notification replace the one still shown, so at most one
        // notification from this call is visible at a time.
        notificationManager.notify(0, notificationBuilder.build());

        //Actualizamos el numero de notificaciones sin leer
        ((QuadreApplication)getApplicationContext()).notificacionesNoLeidas++;

        // The broadcast carries no extras, only the action name, and is delivered within this
        // app's process.
        Intent mensajeIntent = new Intent("nueva_notificacion");

        // Send local broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mensajeIntent);
    }

    /**
     * Returns the geocoded address of the last GPS fix, or null in four cases: neither location
     * permission is granted, no GPS fix is cached, the geocoder finds nothing, or it throws
     * IOException. Only one result is requested. Geocoding can block on the network, so this is
     * called from the background task.
     */
    private Address obtenerDireccion(final Context contexto){

        LocationManager lm = (LocationManager)contexto.getSystemService(Context.LOCATION_SERVICE);
        Location localizacion = null;
        if(comprobarPermisos(contexto)) {
            localizacion = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if(localizacion == null){
            return null;
        }else{
            double longitud = localizacion.getLongitude();
            double latitud = localizacion.getLatitude();

            Geocoder gcd = new Geocoder(contexto, Locale.getDefault());
            List<Address> addresses;
            try {
                addresses = gcd.getFromLocation(latitud, longitud, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    return addresses.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Create a notification manager object.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are only available in OREO and higher.
        // Create the NotificationChannel with all the parameters.
        String name = getString(R.string.app_name);
        // On Android 8+ the channel, not the builder, decides importance and sound; IMPORTANCE_LOW
        // shows notifications without sound. VISIBILITY_PRIVATE hides their content on a secure
        // lock screen.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    private class UpdateTokenTask extends AsyncTask<String, Void, Void> {

        private Context mContext;

        public UpdateTokenTask(Context contexto){
            mContext = contexto;
        }

        @Override
        protected Void doInBackground(String... params) {

            SharedPreferences preferences = mContext.getSharedPreferences("quadre", MODE_PRIVATE);

            String idioma = preferences.getString("IDIOMA",null);
            String languageId;
            // Catalan is sent as "es_CA". Every other case, including "es" or no saved choice,
            // sends the default locale's string, e.g. "es_ES" on a device set to Spain.
            if(idioma != null && idioma.equals("ca")){
                languageId = "es_CA";
            }else {
                languageId = Locale.getDefault().toString();
            }

            // ANDROID_ID identifies the device to the server, alongside the token passed as the
            // task's only parameter.
            String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            List<Pair<String, String>> parametros = new ArrayList<>();
            parametros.add(new Pair<>("id_dispositivo", deviceId));
            parametros.add(new Pair<>("gcm_token", params[0]));
            parametros.add(new Pair<>("id_idioma", languageId));
            // tipo_dispositivo and id_empresa are fixed values sent with every registration.
            parametros.add(new Pair<>("tipo_dispositivo", "1")); //1 ANDROID
            parametros.add(new Pair<>("id_empresa", "4"));

            // Reads the flag saved by the environment screen, so each registration reports the
            // setting as it stands at that moment.
            if(preferences.getBoolean("NOTIFICACIONES_DESARROLLO", false)){
                parametros.add(new Pair<>("desarrollo", "1"));
            }else {
                parametros.add(new Pair<>("desarrollo", "0"));
            }

            Address direcion = obtenerDireccion(mContext);
            if(direcion != null) {

                String provincia = direcion.getSubAdminArea();
                String pais = direcion.getCountryCode();
                String codigoPostal = direcion.getPostalCode();

                if (provincia != null && !provincia.isEmpty() && pais != null && !pais.isEmpty() && codigoPostal != null && !codigoPostal.isEmpty()) {
                    // id_localizacion joins the country code with the first two postal-code
                    // characters; e.g. "ES" and "08001" give "ES08". It and nombre_localizacion
                    // are sent only when province, country and postal code are all non-empty.
                    parametros.add(new Pair<>("id_localizacion", pais + codigoPostal.substring(0, 2)));
                    parametros.add(new Pair<>("nombre_localizacion", provincia));
                }
            }

            try {

                // Failures are only printed, and this task does not retry; the token is not stored
                // locally either.
                HttpUtilPost.excutePost(mContext, QuadreConstants.URL_REGISTRO[2], parametros);

                Log.d(TAG, "Device registered");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public boolean comprobarPermisos(final Context context){

        // Either fine or coarse location permission is enough for this to return true.
        if( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            return false;
        }
    }
}
