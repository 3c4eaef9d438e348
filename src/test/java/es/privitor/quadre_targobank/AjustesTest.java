/*
 * Drives the legal notice, environment and settings screens under Robolectric. It checks what they
 * write to the "quadre" preferences, which toasts and dialogs they show, and which activities they
 * start. @Before marks the notice as accepted, so only a test that removes the key sees it.
 * Anfitrion runs the main looper until background work settles. The environment tests contact a
 * server on localhost, and the language test follows the app from settings back to a menu that
 * restarts itself.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import es.privitor.quadre_targobank.constants.QuadreConstants;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The legal notice, the environment screen and the settings. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    /**
     * Robolectric gives each test a fresh application, so preferences written by one test do not
     * carry into the next.
     */
    private final QuadreApplication app = (QuadreApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("quadre", Context.MODE_PRIVATE);

    /**
     * Storing "LEGAL" under "LEGAL" makes the menu treat the notice as already accepted. Without
     * it, every test that opens MenuActivity would also get LegalActivity started on top.
     */
    @Before
    public void avisoAceptado() {
        prefs.edit().putString("LEGAL", "LEGAL").commit();
    }

    /**
     * Takes the next activity start the app recorded, or null if there is none. Each start is
     * consumed, so later calls see later starts.
     */
    private static Intent siguienteIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aceptarLaNotaLegalNoLaVuelveAMostrar() {
        // Removing the key undoes @Before, so this menu behaves as on a first run.
        prefs.edit().remove("LEGAL").commit();
        Robolectric.buildActivity(MenuActivity.class).setup();
        LegalActivity legal = (LegalActivity) Anfitrion.siguiente(2000);
        // The notice page is loaded from the Spanish asset, which is the default language here.
        assertEquals("file:///android_asset/aviso_legal_es.html", shadowOf((WebView) legal.findViewById(R.id.web)).getLastLoadedUrl());

        // Accepting writes the key back and finishes the notice.
        legal.findViewById(R.id.buttonAceptar).performClick();

        assertEquals("LEGAL", prefs.getString("LEGAL", null));
        assertTrue(legal.isFinishing());
        // A second menu now finds the key, so it starts nothing and no intent is pending.
        Robolectric.buildActivity(MenuActivity.class).setup();
        assertNull(siguienteIntent());
    }

    @Test
    public void cerrarLaNotaLegalPreguntaYSaleDeLaApp() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();

        legal.findViewById(R.id.buttonCerrar).performClick();
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.aviso_cerrar_app), shadowOf(pregunta).getMessage().toString());
        // Confirming the exit is what finishes the screen; the finish only lands once the looper
        // runs, so the test waits rather than asserting at once.
        pregunta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Anfitrion.esperar(legal::isFinishing, 2000);
    }

    @Test
    public void unaPulsacionLargaEnElBotonOcultoAbreElEntorno() {
        LegalActivity legal = Robolectric.buildActivity(LegalActivity.class).setup().get();

        // Only a long press opens the environment screen; a normal click is not tested to do so.
        legal.findViewById(R.id.oculto).performLongClick();

        assertEquals(EntornoActivity.class.getName(), siguienteIntent().getComponent().getClassName());
    }

    /**
     * Types the host, toggles development mode if asked, presses change, and waits up to 10 s for
     * the toast that reports the server check. The toast is the only sign that the check has
     * finished.
     */
    private EntornoActivity probarEntorno(String host, boolean desarrollo) {
        EntornoActivity entorno = Robolectric.buildActivity(EntornoActivity.class).setup().get();
        ((EditText) entorno.findViewById(R.id.editUrlBase)).setText(host);
        if (desarrollo) {
            // This click turns on the development flag, which is saved as
            // NOTIFICACIONES_DESARROLLO.
            entorno.findViewById(R.id.layoutToggle).performClick();
        }
        entorno.findViewById(R.id.buttonCambiarUrl).performClick();
        Anfitrion.esperar(() -> ShadowToast.getLatestToast() != null, 10000);
        return entorno;
    }

    @Test
    public void unServidorQueRespondeConSeccionesQuedaComoEntorno() {
        // localhost must answer with the sections for the host to be accepted.
        EntornoActivity entorno = probarEntorno("localhost", true);

        assertEquals(app.getString(R.string.ajustesEntornoActualizado), ShadowToast.getTextOfLatestToast());
        assertEquals("localhost", prefs.getString("URL_BASE", null));
        assertTrue(prefs.getBoolean("NOTIFICACIONES_DESARROLLO", false));
        // After a successful change, the change button is disabled.
        assertFalse(entorno.findViewById(R.id.buttonCambiarUrl).isEnabled());
        assertEquals("http://localhost/quadre/secciones", QuadreConstants.getURL_SECCIONES(app));
        assertEquals("http://localhost/quadre/oficinas/#idElemento#", QuadreConstants.getURL_OFICINAS_DETALLE(app));
    }

    @Test
    public void unServidorQueFallaONoDaSeccionesNoSeGuarda() {
        // Nothing listens on port 9 of localhost, so the check fails.
        probarEntorno("localhost:9", true);
        assertEquals(app.getString(R.string.ajustesEntornoIncorrecto), ShadowToast.getTextOfLatestToast());

        // Clearing the toast makes the next wait end on the second attempt's toast, not the first
        // one.
        ShadowToast.reset();
        // This host answers, but with a notification list instead of the sections.
        probarEntorno("localhost/quadre/notificaciones?", false);
        assertEquals(app.getString(R.string.ajustesEntornoIncorrecto), ShadowToast.getTextOfLatestToast());

        // Neither failed attempt stored the host or the flag, so the section URL keeps its
        // built-in base.
        assertNull(prefs.getString("URL_BASE", null));
        assertFalse(prefs.getBoolean("NOTIFICACIONES_DESARROLLO", false));
        assertEquals("http://ws.agrupacio.es/quadre/secciones", QuadreConstants.getURL_SECCIONES(app));
    }

    @Test
    public void recomendarEnviaUnCorreoOAvisaSinAppDeCorreo() {
        AjustesActivity ajustes = Robolectric.buildActivity(AjustesActivity.class).setup().get();

        ajustes.findViewById(R.id.layoutRecomendar).performClick();
        // Recommending starts a chooser; the mail itself is the ACTION_SEND intent carried in its
        // EXTRA_INTENT.
        Intent correo = siguienteIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertEquals(app.getString(R.string.ajustesRecomendarTitulo), correo.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(correo.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Quadre Targobank"));

        // From here on, unresolved intents fail, so the second tap finds no mail app and shows the
        // warning toast.
        shadowOf(app).checkActivities(true);
        ajustes.findViewById(R.id.layoutRecomendar).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elIdiomaElegidoReiniciaElMenuEnEseIdioma() {
        AjustesActivity ajustes = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        assertEquals("Español", ((TextView) ajustes.findViewById(R.id.textIdioma)).getText().toString());

        ajustes.findViewById(R.id.layoutIdioma).performClick();
        // The negative button picks Catalan, which is stored as "ca", and settings finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Anfitrion.esperar(ajustes::isFinishing, 2000);

        assertEquals("ca", prefs.getString("IDIOMA", null));
        // The menu comes back, sees the reset and restarts itself in Catalan.
        Anfitrion.abrir(siguienteIntent());
        MenuActivity menu = (MenuActivity) Anfitrion.siguiente(2000);
        assertTrue(Anfitrion.textos(menu).contains("Salut"));
    }

    @Test
    public void laInformacionLegalYLaVersion() throws Exception {
        AjustesActivity ajustes = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        assertEquals("1.0", ((TextView) ajustes.findViewById(R.id.textVersion)).getText().toString());

        ajustes.findViewById(R.id.layoutLegal).performClick();

        assertEquals(View.VISIBLE, ajustes.findViewById(R.id.layoutInformacion).getVisibility());
        String pagina = shadowOf((WebView) ajustes.findViewById(R.id.webView)).getLastLoadedUrl();
        // The asset prefix is stripped so the loaded page can be read back from the app's assets
        // and checked for its heading.
        try (InputStream asset = app.getAssets().open(pagina.replace("file:///android_asset/", ""))) {
            assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("Nota legal"));
        }
        ajustes.findViewById(R.id.buttonInformacionCerrar).performClick();
        // The close button hides the information panel again.
        assertEquals(View.GONE, ajustes.findViewById(R.id.layoutInformacion).getVisibility());
    }
}
