/*
 * Robolectric tests of the tow truck request and of the SDK repository calls behind it, all
 * against a server reached over HTTPS. Each test instance derives a phone number from the clock,
 * and reads that phone's SMS code from target/sms/<phone>.txt. One test walks the screens from the
 * request to the confirmation and then reads the stored service back from the server. The others
 * cover missing data, a wrong code, a missing position or session, every other repository call,
 * and how server errors become text. SDK calls report through callbacks that write into a one-slot
 * array, which esperarRespuesta polls until it is filled.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.draderen.raccsdk.domain.entities.profile.UserProfile;
import com.draderen.raccsdk.domain.entities.service.CraneState;
import com.draderen.raccsdk.domain.entities.service.CraneStatus;
import com.draderen.raccsdk.domain.entities.service.Service;
import com.draderen.raccsdk.domain.entities.service.ServiceCategory;
import com.draderen.raccsdk.repositories.profile.CloudProfileRepository;
import com.draderen.raccsdk.repositories.service.CloudServiceRepository;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tow truck request from the menu, and the SDK's other calls. */
@RunWith(RobolectricTestRunner.class)
public class GruaTest {

    private final QuadreApplication app = (QuadreApplication) RuntimeEnvironment.getApplication();
    /** Each test is a new phone for the SDK's server. */
    private final String telefono = String.format("6%08d", System.currentTimeMillis() % 100_000_000);

    /** The code that reached the phone by SMS. */
    private String codigoSms() throws Exception {
        // The path is relative to the working directory, with one file per phone, so tests with
        // different phones do not read each other's codes.
        Path sms = Paths.get("target", "sms", telefono + ".txt");
        // The SMS is requested asynchronously, so the file may appear only after the request
        // returns. The wait lasts up to 5 seconds.
        Anfitrion.esperar(() -> Files.exists(sms), 5000);
        String texto = new String(Files.readAllBytes(sms), StandardCharsets.UTF_8);
        // The code is taken as the last four characters, so a text ending in "… 4821" yields
        // "4821". A file shorter than four characters throws StringIndexOutOfBoundsException.
        return texto.substring(texto.length() - 4);
    }

    private static JSONObject pedir(String url, String token) throws Exception {
        // A plain GET that carries the SDK token as "Token <token>". The whole body is parsed as
        // one JSON object.
        HttpsURLConnection conexion = (HttpsURLConnection) new URL(url).openConnection();
        conexion.setRequestProperty("Authorization", "Token " + token);
        // HttpURLConnection throws on an error status when the stream is read, so a refused or
        // missing resource fails the test here rather than returning JSON.
        try (InputStream in = conexion.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private Activity pedirCodigo(String dni) {
        // Opens the tow screen with section "2" and its header text, fills in the phone and the
        // given DNI, then presses continue.
        Activity grua = Anfitrion.abrir(new Intent(app, GruaActivity.class).putExtra("ID_SECCION", "2").putExtra("TEXT_CABECERA", "Solicitar grúa"));
        ((EditText) grua.findViewById(R.id.editTelefono)).setText(telefono);
        ((EditText) grua.findViewById(R.id.editDni)).setText(dni);
        // The activity is returned so that callers can follow the activities it starts.
        grua.findViewById(R.id.buttonContinuar).performClick();
        return grua;
    }

    @Test
    public void laGruaDeLaPeticionALaConfirmacion() throws Exception {
        // The Plaça de Catalunya position matches the geocoder shadow's first row, which gives the
        // latitude and address asserted further down.
        Anfitrion.enPlazaCatalunya();
        pedirCodigo("12345678Z");
        // The tow service's privacy notice opens once.
        assertEquals("GRUA", shadowOf(app).getNextStartedActivity().getStringExtra("GRUA"));

        // Waits up to 5 seconds for the next started activity, which is expected to be the SMS
        // code screen.
        Activity sms = Anfitrion.siguiente(5000);
        assertTrue(sms instanceof GruaSmsActivity);
        ((EditText) sms.findViewById(R.id.editSms)).setText(codigoSms());
        sms.findViewById(R.id.buttonValidar).performClick();

        Activity solicitar = Anfitrion.siguiente(5000);
        assertTrue(solicitar instanceof GruaSolicitarActivity);
        solicitar.findViewById(R.id.buttonContinuar).performClick();

        Activity fin = Anfitrion.siguiente(5000);
        assertTrue(fin instanceof GruaFinActivity);
        Spanned texto = (Spanned) ((TextView) fin.findViewById(R.id.grua_fin_text)).getText();
        // The confirmation text holds a clickable phone number. Its first URLSpan carries the tel:
        // URL.
        assertEquals("tel:900000000", texto.getSpans(0, texto.length(), URLSpan.class)[0].getURL());

        // The server holds the service at my position, with the geocoded address.
        JSONArray servicios = pedir("https://service-api.example/api/v1/services/", new UserProfile().getToken(app)).getJSONArray("services");
        // Exactly one service is expected, because this test's phone number is new to the server.
        assertEquals(1, servicios.length());
        assertEquals(41.387, servicios.getJSONObject(0).getDouble("latitude"), 0);
        // The stored address is the geocoded address's two lines joined by a newline.
        assertEquals("Plaça de Catalunya 1\n08002 Barcelona", servicios.getJSONObject(0).getString("address"));
        // The category is compared as the int the SDK's ServiceCategory constant holds.
        assertEquals(ServiceCategory.MECHANIC, servicios.getJSONObject(0).getInt("category"));

        // The next time, straight to the SMS code.
        pedirCodigo("12345678Z");
        // No privacy notice is started this time, so the next activity is the SMS screen itself.
        assertTrue(Anfitrion.siguiente(5000) instanceof GruaSmsActivity);
    }

    @Test
    public void sinTelefonoODniNoSeEnviaNada() {
        // An empty DNI makes the screen refuse to continue.
        pedirCodigo("");

        assertEquals(app.getString(R.string.grua_datos_obligatorios), ShadowToast.getTextOfLatestToast());
        // No SMS file exists for this phone, which shows that no code was requested from the
        // server.
        assertFalse(Files.exists(Paths.get("target", "sms", telefono + ".txt")));
    }

    @Test
    public void unCodigoEquivocadoSinPosicionOSinSesionLoAvisan() throws Exception {
        pedirCodigo("12345678Z");
        // Takes the privacy notice's start off the queue, as in the first test, before waiting for
        // the SMS screen.
        shadowOf(app).getNextStartedActivity();
        Activity sms = Anfitrion.siguiente(5000);
        // Waits until the real code has been sent, so the wrong code is checked against an
        // existing one.
        codigoSms();
        ((EditText) sms.findViewById(R.id.editSms)).setText("no-es-el-codigo");
        sms.findViewById(R.id.buttonValidar).performClick();
        // The verdict needs a server round trip, so the test waits up to 5 seconds for a toast.
        Anfitrion.esperar(() -> ShadowToast.getLatestToast() != null, 5000);
        // The trailing newline is part of the server's message as the SDK formats it.
        assertEquals("El código no es correcto.\n", ShadowToast.getTextOfLatestToast());

        // Reuses the profile handed to the SMS screen, which was never verified and so has no
        // session.
        UserProfile usuario = (UserProfile) sms.getIntent().getSerializableExtra("USER_PROFILE");
        Intent solicitar = new Intent(app, GruaSolicitarActivity.class).putExtra("USER_PROFILE", usuario)
                .putExtra("ID_SECCION", "2").putExtra("TEXT_CABECERA", "Solicitar grúa");
        // Clears earlier toasts so the assertion sees only the toast from this click.
        ShadowToast.reset();
        Anfitrion.abrir(solicitar).findViewById(R.id.buttonContinuar).performClick();
        // This is asserted straight after the click with no wait, so without a position the
        // refusal comes without any server call.
        assertEquals(app.getString(R.string.comun_error_json), ShadowToast.getTextOfLatestToast());

        // At my position, but with no session the server refuses the request.
        Anfitrion.enPlazaCatalunya();
        ShadowToast.reset();
        Anfitrion.abrir(solicitar).findViewById(R.id.buttonContinuar).performClick();
        Anfitrion.esperar(() -> ShadowToast.getLatestToast() != null, 5000);
        // With a position, the request reaches the server, which rejects it because the profile
        // holds no valid token.
        assertEquals("Credenciales no válidas.\n", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a new profile for each call with client ID 6, Spanish, this test's phone and a fixed
     * DNI.
     */
    private UserProfile usuario() {
        UserProfile usuario = new UserProfile();
        usuario.setClientID(6);
        usuario.setLanguage("es");
        usuario.setPhone(telefono);
        usuario.setDni("12345678Z");
        return usuario;
    }

    /** Runs an SDK call and waits for its callback on the main looper. */
    private static Object[] esperarRespuesta(Object[] respuesta) {
        // Polls up to 10 seconds for slot 0. Error callbacks also fill the slot, so a failed call
        // ends the wait early and the following assertion shows the error object.
        Anfitrion.esperar(() -> respuesta[0] != null, 10000);
        return respuesta;
    }

    @Test
    public void lasDemasLlamadasDelSdk() throws Exception {
        // Slot 0 is reset to null before each call, because esperarRespuesta treats any non-null
        // value as the answer.
        Object[] r = new Object[1];
        CloudProfileRepository.getInstance().requestSMS(app, usuario(), () -> r[0] = "enviado", (e, s) -> r[0] = e, null).start();
        assertEquals("enviado", esperarRespuesta(r)[0]);
        r[0] = null;
        // The code from the SMS file completes the verification started by requestSMS, and the
        // result should be a verified profile.
        CloudProfileRepository.getInstance().verifyUser(app, usuario(), codigoSms(), perfil -> r[0] = perfil, (e, s) -> r[0] = e, null).start();
        assertTrue(esperarRespuesta(r)[0] instanceof UserProfile);

        // The token is kept by the Keychain: a new profile object, in a later use, has it.
        UserProfile otroUso = usuario();
        // getToken is read on a profile built afresh, so the token must come from storage and not
        // from the object that was verified.
        assertNotNull(otroUso.getToken(app));

        Service peticion = new Service();
        peticion.setCategoryID(ServiceCategory.MECHANIC);
        peticion.setUserLat(41.3870);
        peticion.setUserLong(2.1700);
        peticion.setUserAddress("Plaça de Catalunya 1");
        r[0] = null;
        // The created Service, with its ID and expedient, drives every later call in this test.
        CloudServiceRepository.getInstance().requestService(app, peticion, otroUso, s -> r[0] = s, (e, c) -> r[0] = e, null).start();
        Service creado = (Service) esperarRespuesta(r)[0];

        r[0] = null;
        CloudServiceRepository.getInstance().updateService(app, creado, otroUso, s -> r[0] = s, (e, c) -> r[0] = e, null).start();
        // An update must keep the same expedient code.
        assertEquals(creado.getServiceExpedient(), ((Service) esperarRespuesta(r)[0]).getServiceExpedient());

        r[0] = null;
        CloudServiceRepository.getInstance().getCraneStatusForService(app, creado, estado -> r[0] = estado, (e, c) -> r[0] = e, null).start();
        CraneStatus grua = (CraneStatus) esperarRespuesta(r)[0];
        assertEquals(CraneState.ASSIGNED, grua.getState());
        assertEquals(creado.getServiceExpedient(), grua.getExpedientCode());
        // The crane status carries its ETA in minutes as a string, here "9".
        assertEquals("9", grua.getETAInMin());

        r[0] = null;
        // The flag true, the message "Muy rápidos" and rating 5 are what the server is later
        // checked to have stored.
        CloudServiceRepository.getInstance().evaluateService(app, creado, otroUso, true, "Muy rápidos", 5, () -> r[0] = "valorado", (e, c) -> r[0] = e, null).start();
        assertEquals("valorado", esperarRespuesta(r)[0]);
        r[0] = null;
        CloudServiceRepository.getInstance().cancelService(app, creado, otroUso, () -> r[0] = "cancelado", (e, c) -> r[0] = e, null).start();
        assertEquals("cancelado", esperarRespuesta(r)[0]);

        r[0] = null;
        CloudServiceRepository.getInstance().getHistoricForUser(app, otroUso, null, (servicios, total) -> r[0] = servicios, (e, c) -> r[0] = e, null).start();
        List<?> historico = (List<?>) esperarRespuesta(r)[0];
        assertEquals(1, historico.size());
        // A next page is asked at the URL given: one that the server doesn't know is its 404, not the first page again.
        r[0] = null;
        // This error callback stores the HTTP status c instead of the exception, so the assertion
        // compares against 404.
        CloudServiceRepository.getInstance().getHistoricForUser(app, otroUso, "https://service-api.example/api/v1/services/pagina/2/", (servicios, total) -> r[0] = servicios, (e, c) -> r[0] = c, null).start();
        assertEquals(404, esperarRespuesta(r)[0]);
        // Reads the service directly from the server by its ID to see what evaluate and cancel
        // left behind.
        JSONObject guardado = pedir("https://service-api.example/api/v1/services/" + creado.getServiceID() + "/", otroUso.getToken(app));
        // After the evaluation and the cancellation, the server holds status 4 together with the
        // rating and the message sent.
        assertEquals(4, guardado.getInt("status"));
        assertEquals(5, guardado.getInt("rating"));
        assertEquals("Muy rápidos", guardado.getString("rating_message"));

        // A service that is no longer open can't be cancelled; the server's reason reaches the caller.
        r[0] = null;
        // Here the error callback stores the status followed by the message, which gives the "400
        // …" text asserted next.
        CloudServiceRepository.getInstance().cancelService(app, creado, otroUso, () -> r[0] = "cancelado", (e, c) -> r[0] = c + " " + e.getMessage(), null).start();
        assertEquals("400 El servicio ya no se puede cancelar.\n", esperarRespuesta(r)[0]);
        r[0] = null;
        CloudServiceRepository.getInstance().getCraneStatusForService(app, creado, estado -> r[0] = estado, (e, c) -> r[0] = e, null).start();
        // The second cancel was refused, and the crane status now reads CLOSED.
        assertEquals(CraneState.CLOSED, ((CraneStatus) esperarRespuesta(r)[0]).getState());

        r[0] = null;
        // Logout comes last because it ends the session that the earlier calls used.
        CloudProfileRepository.getInstance().logout(app, () -> r[0] = "fuera", (e, c) -> r[0] = e, null).start();
        assertEquals("fuera", esperarRespuesta(r)[0]);
    }

    @Test
    public void losErroresDelServidorSeLeenCampoACampo() throws Exception {
        UserProfile sinTelefono = usuario();
        // An empty phone makes the server reject that field.
        sinTelefono.setPhone("");
        Object[] r = new Object[1];

        CloudProfileRepository.getInstance().requestSMS(app, sinTelefono, () -> r[0] = "enviado", (e, s) -> r[0] = s + " " + e.getMessage(), null).start();

        // Each field error is read as "Key: message\n", with the key's first letter upper-cased.
        assertEquals("400 Phone: Este campo es obligatorio.\n", esperarRespuesta(r)[0]);

        // Messages that are numbers or objects are read as text.
        for (Object repositorio : new Object[] {CloudProfileRepository.getInstance(), CloudServiceRepository.getInstance()}) {
            // buildErrorMessage(JSONObject) is not public, so getDeclaredMethod and setAccessible
            // are needed to call it on each repository.
            Method leer = repositorio.getClass().getDeclaredMethod("buildErrorMessage", JSONObject.class);
            leer.setAccessible(true);
            // Worked case: {"code":[5]} becomes "Code: 5\n", with the key capitalized, the number
            // in the array printed as text, and a newline after it.
            assertEquals("Code: 5\n", leer.invoke(repositorio, new JSONObject("{\"code\":[5]}")));
        }
    }
}
