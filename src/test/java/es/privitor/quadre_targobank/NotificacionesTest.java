/*
 * Tests the push path from arrival to the read flag. llegaPush packs a data map into a
 * RemoteMessage and hands it to a newly created FCMMessagingService. pulsarNotificacion takes the
 * first posted notification, checks its channel and pulls out the Intent saved in its
 * contentIntent, which Anfitrion.abrir then opens. Read state is checked against the server
 * through pedir and leido, which query with the per-test device id that @Before writes as
 * ANDROID_ID. Tests that format times change the default time zone, and @After puts back the zone
 * captured when the test instance was built.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import es.privitor.quadre_targobank.models.NotificacionMensajeModel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Push messages, token registration, the notification list and a notification's detail. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {

    private final QuadreApplication app = (QuadreApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("quadre", Context.MODE_PRIVATE);
    /**
     * Captured when the instance is constructed, before any test changes the default zone.
     */
    private final TimeZone zonaOriginal = TimeZone.getDefault();
    /** Each test is a new device for the server, which keeps the read flags per device. */
    private final String dispositivo = "prueba-" + System.nanoTime();

    @Before
    public void unDispositivoNuevo() {
        // Writing the id into Settings.Secure means the app and the helpers below query the server
        // with the same device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, dispositivo);
    }

    @After
    public void zonaHoraria() {
        TimeZone.setDefault(zonaOriginal);
    }

    /**
     * Reads the whole body as UTF-8 and parses it as one JSON object; try-with-resources closes
     * the stream. Network and parse errors propagate to the caller.
     */
    private static JSONObject pedir(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The query fixes company 4 and Spanish. The loop returns the leido field of the matching
     * message.
     */
    private int leido(int idMensaje) throws Exception {
        JSONArray mensajes = pedir("http://ws.agrupacio.es/quadre/notificaciones?id_empresa=4&id_idioma=es_ES&id_dispositivo=" + dispositivo)
                .getJSONArray("mensajes");
        for (int i = 0; i < mensajes.length(); i++) {
            if (mensajes.getJSONObject(i).getInt("id_mensaje") == idMensaje) {
                return mensajes.getJSONObject(i).getInt("leido");
            }
        }
        // A message the server does not list fails the test here rather than reading as unread.
        throw new AssertionError("no message " + idMensaje);
    }

    /** The push service's part: a data message reaches the app's service. */
    private static void llegaPush(String titulo, String mensaje, String url, int idMensaje) {
        // url_mensaje is left out of the map entirely when url is null, rather than mapped to a
        // null value.
        Map<String, String> datos = new HashMap<>();
        datos.put("title", titulo);
        datos.put("message", mensaje);
        datos.put("id_mensaje", String.valueOf(idMensaje));
        if (url != null) {
            datos.put("url_mensaje", url);
        }
        // 2026-11-02 09:15:00 UTC
        Robolectric.buildService(FCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(datos, 1793610900000L));
    }

    private Intent pulsarNotificacion() {
        NotificationManager gestor = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 is used even after two pushes, and conDosPushSinAbrirSeAbreElUltimo requires
        // that entry to open the latest message.
        Notification notificacion = shadowOf(gestor).getAllNotifications().get(0);
        assertEquals("es.privitor.quadre_targobank.NOTIFICATION_CHANNEL_ID", notificacion.getChannelId());
        // getSavedIntent returns the Intent wrapped in the notification's PendingIntent, without
        // firing it.
        return shadowOf(notificacion.contentIntent).getSavedIntent();
    }

    @Test
    public void unPushAbreSuDetalleQueLoMarcaLeido() throws Exception {
        // With Madrid as the default zone, the detail must show the send time one hour ahead of
        // UTC, formatted day-month-year and then hours, minutes and seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        llegaPush("Nuevo centro dental", "Ya puede pedir cita.", null, 101);
        assertEquals(1, app.notificacionesNoLeidas);

        Activity detalle = Anfitrion.abrir(pulsarNotificacion());
        assertTrue(detalle instanceof NotificacionDetalleActivity);
        assertTrue(Anfitrion.textos(detalle).containsAll(Arrays.asList("Nuevo centro dental", "02-11-2026 10:15:00", "Ya puede pedir cita.")));
        // Opening the detail must bring the unread count from 1 back to 0 and set the server flag
        // for 101 only; 102 stays at 0.
        Anfitrion.esperar(() -> app.notificacionesNoLeidas == 0, 5000);
        assertEquals(1, leido(101));
        assertEquals(0, leido(102));

        // Closing the detail must start the notifications list.
        detalle.findViewById(R.id.buttonCerrar).performClick();
        assertEquals(NotificacionesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void conDosPushSinAbrirSeAbreElUltimo() {
        llegaPush("Nuevo centro dental", "Ya puede pedir cita.", null, 101);
        llegaPush("Campaña de invierno", "Revise su vehículo", null, 102);

        assertTrue(Anfitrion.textos(Anfitrion.abrir(pulsarNotificacion())).contains("Campaña de invierno"));
    }

    @Test
    public void unPushConEnlaceAbreElEnlaceYLoMarcaLeido() throws Exception {
        llegaPush("Campaña de invierno", "Revise su vehículo", "www.bank.example/campanya", 102);

        Activity enlace = Anfitrion.abrir(pulsarNotificacion());

        // The test requires this activity to start the link, finish itself, clear the unread count
        // and mark 102 read on the server.
        assertTrue(enlace instanceof FakeNotificacionDetalleActivity);
        assertEquals("http://www.bank.example/campanya", shadowOf(app).getNextStartedActivity().getDataString());
        Anfitrion.esperar(enlace::isFinishing, 5000);
        assertEquals(0, app.notificacionesNoLeidas);
        assertEquals(1, leido(102));
    }

    @Test
    public void laListaSeRecargaAlLlegarUnPush() {
        NotificacionesActivity lista = (NotificacionesActivity) Anfitrion.abrir(new Intent(app, NotificacionesActivity.class));
        Anfitrion.esperar(() -> ((ListView) lista.findViewById(R.id.listNotificaciones)).getAdapter() != null, 5000);
        // A one-element array lets the anonymous callback below record an activity, since a
        // captured local variable cannot be reassigned.
        Activity[] nueva = new Activity[1];
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Only onActivityResumed records anything; the other methods exist only to satisfy the
            // interface.
            @Override public void onActivityResumed(Activity activity) { nueva[0] = activity; }
            @Override public void onActivityCreated(Activity activity, Bundle estado) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle estado) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });

        llegaPush("Aviso", "Nuevo", null, 101);

        // The open list is rebuilt and loads the messages again.
        Anfitrion.esperar(() -> lista.isDestroyed() && nueva[0] instanceof NotificacionesActivity
                && ((ListView) nueva[0].findViewById(R.id.listNotificaciones)).getAdapter() != null, 5000);
    }

    @Test
    public void elTokenSeRegistraEnElServidor() throws Exception {
        // Worked example: IDIOMA "ca" must be sent as id_idioma "es_CA", and the development flag
        // true as desarrollo "1".
        prefs.edit().putString("IDIOMA", "ca").putBoolean("NOTIFICACIONES_DESARROLLO", true).commit();

        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-de-prueba");

        String url = "http://ws.agrupacio.es/quadre/notificaciones/registro?id_dispositivo=" + dispositivo;
        // Registration happens asynchronously. While it is pending, a failed or partial fetch
        // counts as "not yet registered" instead of failing the test.
        Anfitrion.esperar(() -> {
            try {
                return pedir(url).has("gcm_token");
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        JSONObject registro = pedir(url);
        assertEquals("token-de-prueba", registro.getString("gcm_token"));
        assertEquals("es_CA", registro.getString("id_idioma"));
        assertEquals("1", registro.getString("desarrollo"));
        assertEquals("4", registro.getString("id_empresa"));
        assertEquals("1", registro.getString("tipo_dispositivo"));
    }

    /**
     * The wait ends once the progress layout is GONE, whether the load produced rows or a toast.
     */
    private NotificacionesActivity abrirLista() {
        NotificacionesActivity lista = (NotificacionesActivity) Anfitrion.abrir(
                new Intent(app, NotificacionesActivity.class).putExtra("TEXT_CABECERA", "Notificaciones"));
        Anfitrion.esperar(() -> lista.findViewById(R.id.layoutProgress).getVisibility() == View.GONE, 5000);
        return lista;
    }

    @Test
    public void laListaDeMasNuevaAMasAntiguaConLasNoLeidasMarcadas() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        // Marking 101 read before the list opens leaves 101 read and 102 unread.
        pedir("http://ws.agrupacio.es/quadre/notificaciones/leida?id_empresa=4&id_mensaje=101&id_dispositivo=" + dispositivo);
        NotificacionesActivity lista = abrirLista();

        ListView filas = lista.findViewById(R.id.listNotificaciones);
        // Newest first puts 102 at position 0. Its row hides imageLeido, while 101's row shows it.
        assertEquals(2, filas.getAdapter().getCount());
        View primera = filas.getAdapter().getView(0, null, filas);
        View segunda = filas.getAdapter().getView(1, null, filas);
        assertEquals("Campaña de invierno", ((TextView) primera.findViewById(R.id.textView1)).getText().toString());
        // The server's 18:40 UTC, in Madrid's time.
        assertEquals("01-12-2026 19:40:00", ((TextView) primera.findViewById(R.id.textfecha)).getText().toString());
        assertEquals(View.GONE, primera.findViewById(R.id.imageLeido).getVisibility());
        assertEquals(View.VISIBLE, segunda.findViewById(R.id.imageLeido).getVisibility());

        // Clicking a row must open NotificacionDetalleActivity.
        filas.performItemClick(primera, 0, 0);
        assertTrue(Anfitrion.siguiente(2000) instanceof NotificacionDetalleActivity);
    }

    @Test
    public void sinMensajesOSinServidorLoAvisa() {
        // A device registered for development notifications; the server holds none.
        prefs.edit().putBoolean("NOTIFICACIONES_DESARROLLO", true).commit();
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-desarrollo");
        Anfitrion.esperar(() -> {
            try {
                return pedir("http://ws.agrupacio.es/quadre/notificaciones/registro?id_dispositivo=" + dispositivo).has("gcm_token");
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        // The registered development device gets an empty list from the server, which must produce
        // the comun_no_resultados toast.
        abrirLista();
        assertEquals(app.getString(R.string.comun_no_resultados), ShadowToast.getTextOfLatestToast());

        // With URL_BASE pointing at a local address, the same screen must show the
        // comun_no_internet toast instead.
        prefs.edit().putString("URL_BASE", "localhost:9").commit();
        abrirLista();
        assertEquals(app.getString(R.string.comun_no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elEnlaceDelDetalleLlevaHttp() {
        Intent intent = new Intent(app, NotificacionDetalleActivity.class);
        NotificacionMensajeModel mensaje = new NotificacionMensajeModel();
        mensaje.setTitulo("Campaña de invierno");
        mensaje.setCuerpo("Revise su vehículo");
        mensaje.setUrl("www.bank.example/campanya");
        mensaje.setIdMensaje(102);
        mensaje.setLeido(1);
        intent.putExtra("NOTIFICACION", mensaje);
        Activity detalle = Anfitrion.abrir(intent);

        detalle.findViewById(R.id.buttonEnlace).performClick();
        assertEquals("http://www.bank.example/campanya", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
