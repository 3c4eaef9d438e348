/*
 * Robolectric tests of the side menu and the banner that the app's screens share. Each test builds
 * an activity, drives its ExpandableListView or buttons, and then takes the Intent the app started
 * from the shadow application's queue. The @Before step stores the cached sections JSON and the
 * legal-notice flag in the "quadre" preferences, so every activity built later in a test sees
 * them. pulsarFila and comprobarFila share one path: build a row view from the list's adapter,
 * click it, then take the next started intent.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import es.privitor.quadre_targobank.constants.QuadreConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * RobolectricTestRunner gives each test a fresh application, so the preferences written here
     * start empty in every test.
     */
    private final QuadreApplication app = (QuadreApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("quadre", Context.MODE_PRIVATE);

    @Before
    public void seccionesYaCargadas() throws Exception {
        // What the splash leaves: the server's sections cached, the legal notice accepted.
        prefs.edit().putString(QuadreConstants.getURL_SECCIONES(app),
                new String(Files.readAllBytes(Paths.get("stubs/servidor/datos/secciones.json")), StandardCharsets.UTF_8))
                .putString("LEGAL", "LEGAL").commit();
    }

    /**
     * Each call removes the oldest started intent from the application's queue and returns null
     * when nothing was started. A test that expects two launches must call it twice.
     */
    private static Intent siguienteIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps a row of the side menu, as the list shows it. */
    private static void pulsarFila(QuadreBaseActivity activity, int grupo, int fila) {
        // The row view is built fresh, with a null convertView, and clicked directly. Navigation
        // only happens if the adapter's own view carries the click listener, because the list's
        // child-click callback is never involved.
        ExpandableListView lista = activity.expandbleLis;
        lista.getExpandableListAdapter().getChildView(grupo, fila, false, null, lista).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void elBannerVieneDelServidorYAbreSuEnlace() {
        // setup() runs create, start, resume and visible, so the banner load has already begun
        // when the wait starts.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ImageView banner = menu.findViewById(R.id.layoutBanner);

        // The server's banner is orange; the placeholder until it arrives is blue.
        Anfitrion.esperar(() -> banner.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(1, 1) == Color.rgb(255, 143, 0), 10000);
        // A click on the loaded banner must start ACTION_VIEW with the banner_url string resource
        // as its data.
        banner.performClick();

        Intent web = siguienteIntent();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app.getString(R.string.banner_url), web.getDataString());
    }

    @Test
    public void elMenuLateralSeAbreYSeCierra() {
        AjustesActivity ajustes = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        View opaco = ajustes.findViewById(R.id.layoutOpaco);

        // Opening the menu must show both the hidden-menu button and the dim layer.
        ajustes.findViewById(R.id.buttonMenu).performClick();
        Anfitrion.esperar(() -> ajustes.findViewById(R.id.buttonMenuOculto).getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, opaco.getVisibility());

        ajustes.findViewById(R.id.buttonMenuOculto).performClick();
        Anfitrion.esperar(() -> opaco.getVisibility() == View.GONE, 3000);

        // Back closes an open menu first, and only then the screen.
        ajustes.findViewById(R.id.buttonMenu).performClick();
        Anfitrion.esperar(() -> opaco.getVisibility() == View.VISIBLE, 3000);
        // onKeyDown is called directly. The first back press hides the dim layer and leaves the
        // screen running; the second one finishes it.
        ajustes.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Anfitrion.esperar(() -> opaco.getVisibility() == View.GONE, 3000);
        assertFalse(ajustes.isFinishing());
        ajustes.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ajustes.isFinishing());
    }

    /**
     * grupo and fila are positions as the adapter lays them out. A null extra means only the
     * target activity class is checked.
     */
    private void comprobarFila(QuadreBaseActivity activity, int grupo, int fila, Class<?> pantalla, String extra, String valor) {
        pulsarFila(activity, grupo, fila);
        Intent intent = siguienteIntent();
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        if (extra != null) {
            assertEquals(valor, intent.getStringExtra(extra));
        }
    }

    @Test
    public void cadaFilaLlevaASuPantalla() {
        GruaFinActivity pantalla = Robolectric.buildActivity(GruaFinActivity.class).setup().get();

        // For example, (1, 0) must start GruaActivity with TEXT_CABECERA "Solicitar grúa", while
        // (5, 0) reaches the same activity and skips the extra check.
        comprobarFila(pantalla, 1, 0, GruaActivity.class, "TEXT_CABECERA", "Solicitar grúa");
        comprobarFila(pantalla, 4, 0, MapaActivity.class, "OFICINAS", "OFICINAS");
        comprobarFila(pantalla, 4, 3, VideollamadaActivity.class, "TEXT_CABECERA", "Videollamada");
        comprobarFila(pantalla, 5, 0, GruaActivity.class, null, null);
        comprobarFila(pantalla, 5, 1, DeclararActivity.class, "TEXT_CABECERA", "Declarar un siniestro");
        comprobarFila(pantalla, 5, 2, TalleresActivity.class, null, null);
        comprobarFila(pantalla, 5, 3, MapaActivity.class, "GASOLINERAS", "GASOLINERAS");
        comprobarFila(pantalla, 5, 4, MiCocheActivity.class, null, null);
        comprobarFila(pantalla, 5, 5, MapaActivity.class, "TRAFFIC", "TRAFFIC");
        // Health: the server's sections, then the pharmacies.
        comprobarFila(pantalla, 6, 1, ListadoActivity.class, "ID_SECCION", "5");
        comprobarFila(pantalla, 6, 3, ListadoActivity.class, "ID_SECCION", "CP");
        comprobarFila(pantalla, 6, 4, MapaActivity.class, "FARMACIAS", "FARMACIAS");
    }

    @Test
    public void cadaGrupoEnlaceLlevaASuDestino() {
        // The count is set before the activity is built, so the group view built next shows it: a
        // badge reading "3".
        app.notificacionesNoLeidas = 3;
        GruaFinActivity pantalla = Robolectric.buildActivity(GruaFinActivity.class).setup().get();
        ExpandableListView lista = pantalla.expandbleLis;

        TextView insignia = lista.getExpandableListAdapter().getGroupView(3, false, null, lista).findViewById(R.id.textNotificacionesNoLeidas);
        assertEquals(View.VISIBLE, insignia.getVisibility());
        assertEquals("3", insignia.getText().toString());

        // Expanding a link group starts an intent instead of showing rows. Group 2 also finishes
        // the current screen after opening MenuActivity.
        lista.expandGroup(3);
        assertEquals(NotificacionesActivity.class.getName(), siguienteIntent().getComponent().getClassName());
        lista.expandGroup(7);
        assertEquals("http://www.bank.example", siguienteIntent().getDataString());
        lista.expandGroup(8);
        assertEquals(AjustesActivity.class.getName(), siguienteIntent().getComponent().getClassName());
        lista.expandGroup(9);
        assertEquals(LegalActivity.class.getName(), siguienteIntent().getComponent().getClassName());
        lista.expandGroup(2);
        assertEquals(MenuActivity.class.getName(), siguienteIntent().getComponent().getClassName());
        assertTrue(pantalla.isFinishing());
    }

    @Test
    public void losTelefonosMarcanOSeGuardanComoContacto() {
        GruaFinActivity pantalla = Robolectric.buildActivity(GruaFinActivity.class).setup().get();

        // Row (4, 1) must start ACTION_DIAL with the number as a tel: URI.
        pulsarFila(pantalla, 4, 1);
        Intent marcar = siguienteIntent();
        assertEquals(Intent.ACTION_DIAL, marcar.getAction());
        assertEquals("tel:900000000", marcar.getDataString());

        // Without a dialer, the number is offered as a new contact.
        Anfitrion.instalarApp(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE);
        // The contact intent carries the number with a 0034 prefix and a name made of "Quadre - "
        // and the row's title. assertNotNull makes a missing launch fail here rather than as a
        // NullPointerException below.
        pulsarFila(pantalla, 1, 1);
        Intent contacto = siguienteIntent();
        assertNotNull(contacto);
        assertEquals(Intent.ACTION_INSERT, contacto.getAction());
        assertEquals("0034900000000", contacto.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("Quadre - Urgencias médicas", contacto.getStringExtra(ContactsContract.Intents.Insert.NAME));
    }
}
