/*
 * Robolectric tests of MapaActivity's map modes (pharmacies, petrol stations, offices and traffic)
 * and of searching around another place. They drive the screens through Anfitrion helpers and
 * check the markers, result counts, detail panels and the intents that buttons start. Positions
 * come from Anfitrion and place names from the GeocoderDelAnfitrion shadow. retenerTareas and
 * soltarTareas go as a pair: the first parks AsyncTask work and pauses frame drawing so the
 * loading layer can be seen before results arrive, and the second restores both and runs what was
 * parked. The last test checks that each map screen holds one location listener while it is
 * resumed, and none once destroyed.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The map screens: pharmacies, petrol stations, offices, traffic and searching elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class MapasTest {

    private final QuadreApplication app = (QuadreApplication) RuntimeEnvironment.getApplication();

    /** A row of the side menu that opens the map in a mode, as MenuExpandableAdapter starts it. */
    private MapaActivity abrirMapa(String modo, String cabecera) {
        // Section "20" with the given header. The mode is passed as an extra whose key and value
        // are both the mode's name.
        Intent intent = new Intent(app, MapaActivity.class).putExtra("ID_SECCION", "20").putExtra("TEXT_CABECERA", cabecera)
                .putExtra(modo, modo);
        // Office mode also carries BUSCAR_EN, set to the same header text.
        if (modo.equals("OFICINAS")) {
            intent.putExtra("BUSCAR_EN", cabecera);
        }
        // Returns the opened screen cast to MapaActivity, so tests can read its fields and call
        // its methods directly.
        return (MapaActivity) Anfitrion.abrir(intent);
    }

    /**
     * From here on the app's background work waits in the returned list, and the screen is drawn
     * only when the test draws it, so a fade is seen at its first frame.
     */
    private static List<Runnable> retenerTareas() {
        List<Runnable> enEspera = new ArrayList<>();
        // AsyncTask work is appended to the list instead of running, until soltarTareas is called.
        ShadowPausedAsyncTask.overrideExecutor(enEspera::add);
        // With the Choreographer paused, no frame is drawn until the test draws one.
        ShadowChoreographer.setPaused(true);
        return enEspera;
    }

    private static void soltarTareas(List<Runnable> enEspera) {
        // Drawing resumes and the real executor is restored before the parked tasks are handed
        // over, so they run in the background in the order they were queued.
        ShadowChoreographer.setPaused(false);
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        enEspera.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
    }

    private static void esperarMarcadores(Activity mapa, String... titulos) {
        // First waits up to 5 seconds for every title to appear, then up to 3 seconds for the
        // loading layer to be gone, so the next assertions see a finished load.
        Anfitrion.esperar(() -> Anfitrion.textos(mapa).containsAll(Arrays.asList(titulos)), 5000);
        Anfitrion.esperar(() -> mapa.findViewById(R.id.layoutProgress).getVisibility() == View.GONE, 3000);
    }

    @Test
    public void lasFarmaciasCercanasYSuDetalle() {
        Anfitrion.enPlazaCatalunya();
        MapaActivity mapa = abrirMapa("FARMACIAS", "Farmacias");
        esperarMarcadores(mapa, "Farmacia Plaça Catalunya", "Farmacia Rambla", "Farmacia Gràcia");
        // Girona's is beyond the radius.
        assertFalse(Anfitrion.textos(mapa).contains("Farmacia Girona"));
        // The count text is the number of results, a space and the pharmacy label, here three
        // pharmacies.
        assertEquals("3 " + app.getString(R.string.mapaNumeroResultadosFarmacias), ((TextView) mapa.findViewById(R.id.textNumeroResultados)).getText().toString());

        // Tapping a marker shows its address, and tapping that address below asks for the detail.
        Anfitrion.pulsar(mapa, "Farmacia Rambla");
        // While the pharmacy's detail is on its way, the loading layer shows.
        List<Runnable> enEspera = retenerTareas();
        Anfitrion.pulsar(mapa, "La Rambla 80, Barcelona");
        // Draws one frame and runs the main looper so the loading layer's visibility is applied
        // while the detail request is still parked.
        Anfitrion.dibujar(mapa);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.layoutProgress).getVisibility());
        soltarTareas(enEspera);
        Anfitrion.esperar(() -> Anfitrion.textos(mapa).contains("933 011 002"), 5000);
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.layoutFarmaciaDetalle).getVisibility());

        mapa.findViewById(R.id.buttonFarmaciaDetalleTelefono).performClick();
        // The spaces in the number are percent-encoded in the tel: URI.
        assertEquals("tel:933%20011%20002", shadowOf(app).getNextStartedActivity().getDataString());
        mapa.findViewById(R.id.buttonFarmaciaDetalleAgregar).performClick();
        Intent contacto = shadowOf(app).getNextStartedActivity();
        assertEquals("Farmacia Rambla", contacto.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("La Rambla 80, Barcelona", contacto.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        // Without a dialer, calling offers the number as a new contact.
        Anfitrion.instalarApp(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE);
        mapa.findViewById(R.id.buttonFarmaciaDetalleTelefono).performClick();
        contacto = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contacto.getAction());
        assertEquals("933 011 002", contacto.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void sinPosicionNoHayFarmacias() {
        MapaActivity mapa = abrirMapa("FARMACIAS", "Farmacias");
        // With no position set, the test only waits for loading to end.
        Anfitrion.esperar(() -> mapa.findViewById(R.id.layoutProgress).getVisibility() == View.GONE, 3000);

        // No pharmacy list was ever loaded, and no toast was shown for it.
        assertNull(mapa.farmacias);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void lasGasolinerasCercanas() {
        Anfitrion.enPlazaCatalunya();
        MapaActivity mapa = abrirMapa("GASOLINERAS", "Gasolineras");
        esperarMarcadores(mapa, "Estación Diagonal", "Estación Paral·lel");
        // The Tarragona station is out of range from Plaça de Catalunya.
        assertFalse(Anfitrion.textos(mapa).contains("Estación Tarragona"));

        Anfitrion.pulsar(mapa, "Estación Diagonal");
        Anfitrion.pulsar(mapa, "Av. Diagonal 300, Barcelona");
        Anfitrion.esperar(() -> Anfitrion.textos(mapa).contains("934 022 001"), 5000);
    }

    @Test
    public void lasOficinasYSuDetalle() {
        Anfitrion.enPlazaCatalunya();
        // Handlers for dialling, web links, contact insertion and the chooser, so each button
        // below resolves to an activity.
        Anfitrion.instalarApp(Intent.ACTION_DIAL, "tel");
        Anfitrion.instalarApp(Intent.ACTION_VIEW, "http");
        Anfitrion.instalarApp(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE);
        Anfitrion.instalarApp(Intent.ACTION_CHOOSER, null);
        MapaActivity mapa = abrirMapa("OFICINAS", "Oficinas");
        esperarMarcadores(mapa, "Oficina Sants");
        // The map loads again: while the offices are on their way, the loading layer shows.
        List<Runnable> enEspera = retenerTareas();
        // Calling onMapLoaded directly starts a new office load, whose work is parked by
        // retenerTareas.
        mapa.onMapLoaded();
        Anfitrion.dibujar(mapa);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.layoutProgress).getVisibility());
        soltarTareas(enEspera);
        esperarMarcadores(mapa, "Oficina Sants");
        // The offices come in this order from Plaça de Catalunya. The Girona test shows the order
        // follows the search point.
        assertEquals(Arrays.asList("Oficina Gran Via", "Oficina Passeig de Gràcia", "Oficina Sants"), Anfitrion.nombres(mapa));
        assertEquals("3 resultados\nen el mapa", ((TextView) mapa.findViewById(R.id.textNumeroResultados)).getText().toString());

        mapa.findViewById(R.id.buttonListado).performClick();
        Anfitrion.esperar(() -> mapa.findViewById(R.id.layoutListado).getVisibility() == View.VISIBLE, 2000);
        ListView lista = mapa.findViewById(R.id.listListadoMapa);
        // Shown again after I move, the same row gives the distance from where I am now.
        View fila = lista.getAdapter().getView(0, null, lista);
        Anfitrion.estoyEn(41.3920, 2.1650);
        lista.getAdapter().getView(0, fila, lista);
        assertEquals(((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.textView3)).getText().toString(),
                ((TextView) fila.findViewById(R.id.textView3)).getText().toString());
        // Returns to the original position, which the directions link at the end of the test
        // starts from.
        Anfitrion.enPlazaCatalunya();
        // Index 1 is Passeig de Gràcia, given the order asserted above.
        lista.performItemClick(lista.getAdapter().getView(1, null, lista), 1, 1);
        Anfitrion.esperar(() -> Anfitrion.textos(mapa).contains("932220001"), 5000);
        assertTrue(Anfitrion.textos(mapa).contains("L-V 8:30-14:00"));

        mapa.findViewById(R.id.layoutButtonDetalleTelefono).performClick();
        assertEquals("tel:932220001", shadowOf(app).getNextStartedActivity().getDataString());
        mapa.findViewById(R.id.layoutButtonDetalleEmail).performClick();
        // Email goes through a chooser, so the actual mail intent is read from EXTRA_INTENT.
        Intent correo = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("pgracia@bank.example", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        mapa.findViewById(R.id.buttonDetalleAgregar).performClick();
        Intent contacto = shadowOf(app).getNextStartedActivity();
        // The contact name is "Oficina " followed by the office's name, which here already begins
        // with that word.
        assertEquals("Oficina Oficina Passeig de Gràcia", contacto.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Pg. de Gràcia 50\n08007 Barcelona", contacto.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
        mapa.findViewById(R.id.layoutDistancia).performClick();
        // The directions link starts from the current position, printed as 41.387,2.17.
        assertEquals("http://maps.google.com/maps?saddr=41.387,2.17&daddr=41.3920,2.1650&view=map", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void elTraficoYSuEnlaceAGoogleMaps() {
        Anfitrion.enPlazaCatalunya();
        MapaActivity mapa = abrirMapa("TRAFFIC", "Tráfico");
        Anfitrion.esperar(() -> Anfitrion.textos(mapa).contains("Traffic"), 3000);
        Anfitrion.esperar(() -> mapa.findViewById(R.id.layoutProgress).getVisibility() == View.GONE, 3000);

        mapa.findViewById(R.id.buttonTrafficGoogle).performClick();
        Intent maps = shadowOf(app).getNextStartedActivity();
        // The traffic button opens the traffic layer URL and targets the Maps app's package
        // explicitly.
        assertEquals("http://maps.google.com/maps?layer=t", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
    }

    private static void buscarCercaDe(MapaActivity mapa, String lugar) {
        // Opens the search panel, types the place and runs the search, which opens a new
        // MapaActivity or shows a choice or a toast.
        mapa.findViewById(R.id.buttonBuscar).performClick();
        ((EditText) mapa.findViewById(R.id.editDonde)).setText(lugar);
        mapa.findViewById(R.id.buttonBuscarBuscar).performClick();
    }

    @Test
    public void buscarAlrededorDeOtroSitio() {
        Anfitrion.enPlazaCatalunya();
        MapaActivity mapa = abrirMapa("OFICINAS", "Oficinas");
        esperarMarcadores(mapa, "Oficina Sants");

        buscarCercaDe(mapa, "Girona");
        MapaActivity enGirona = (MapaActivity) Anfitrion.siguiente(2000);
        // The new screen receives the latitude of the shadow's Girona row.
        assertEquals(41.9831, enGirona.getIntent().getDoubleExtra("LATITUD", 0), 0);
        esperarMarcadores(enGirona, "Oficina Sants");
        assertTrue(Anfitrion.textos(enGirona).contains("Centros cerca de Girona"));
        // Ordered by the distance from Girona now.
        assertEquals("Oficina Passeig de Gràcia", Anfitrion.nombres(enGirona).get(0));

        // Closing the result bar searches from my own position again.
        enGirona.findViewById(R.id.buttonCerrarResultadosPlus).performClick();
        MapaActivity otraVez = (MapaActivity) Anfitrion.siguiente(2000);
        // Closing the results starts a screen flagged to use the device's own position again.
        assertTrue(otraVez.getIntent().getBooleanExtra("POSICION_PROPIA", false));
        esperarMarcadores(otraVez, "Oficina Sants");
        // From Plaça de Catalunya again, Gran Via comes first, as at the start.
        assertEquals("Oficina Gran Via", Anfitrion.nombres(otraVez).get(0));
    }

    @Test
    public void lasFarmaciasCercaDeOtroSitio() {
        Anfitrion.enPlazaCatalunya();
        MapaActivity mapa = abrirMapa("FARMACIAS", "Farmacias");
        esperarMarcadores(mapa, "Farmacia Rambla");
        // Tapping a pharmacy brings back the search button.
        Anfitrion.pulsar(mapa, "Farmacia Rambla");

        buscarCercaDe(mapa, "Girona");
        MapaActivity enGirona = (MapaActivity) Anfitrion.siguiente(2000);
        esperarMarcadores(enGirona, "Farmacia Girona");
        // The searched screen stays in pharmacy mode.
        assertTrue(enGirona.isFarmacias());
    }

    @Test
    public void lasPantallasConMapaSoloSiguenLaPosicionDelante() {
        Anfitrion.enPlazaCatalunya();
        LocationManager posicion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Each screen is opened with the FARMACIAS extra. Only MapaActivity is shown reading it
        // here.
        for (Class<? extends Activity> pantalla : Arrays.asList(MapaActivity.class, MapaMedicoActivity.class, MapaDentalActivity.class, MiCocheActivity.class)) {
            ActivityController<? extends Activity> controlador = Robolectric.buildActivity(pantalla,
                    new Intent(app, pantalla).putExtra("FARMACIAS", "FARMACIAS")).setup();
            // Two pause and resume cycles must not add listeners, so exactly one remains while
            // resumed.
            controlador.pause().resume().pause().resume();
            assertEquals(pantalla.getSimpleName(), 1, shadowOf(posicion).getLocationUpdateListeners().size());
            // After destroy, no listener may be left on the LocationManager.
            controlador.pause().stop().destroy();
            assertEquals(pantalla.getSimpleName(), 0, shadowOf(posicion).getLocationUpdateListeners().size());
        }
    }

    @Test
    public void variosLugaresOfrecenElegirYNingunoLoAvisa() {
        Anfitrion.enPlazaCatalunya();
        MapaActivity mapa = abrirMapa("OFICINAS", "Oficinas");
        esperarMarcadores(mapa, "Oficina Sants");

        // "Sant Joan" matches two rows of the geocoder shadow, so a choice dialog lists both.
        buscarCercaDe(mapa, "Sant Joan");
        AlertDialog eleccion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, eleccion.getListView().getAdapter().getCount());
        // Each choice reads as the street line, a comma and the postcode line, for example "Plaça
        // Major 1, 17860 Sant Joan de les Abadesses".
        assertEquals("Plaça Major 1, 17860 Sant Joan de les Abadesses", eleccion.getListView().getAdapter().getItem(1));
        shadowOf(eleccion).clickOnItem(1);
        // Choosing the second entry opens the map at its latitude, 42.2340.
        assertEquals(42.2340, Anfitrion.siguiente(2000).getIntent().getDoubleExtra("LATITUD", 0), 0);

        // "Atlántida" matches no row, so the geocoder returns an empty list and only a no-results
        // toast follows.
        buscarCercaDe(mapa, "Atlántida");
        assertEquals(app.getString(R.string.comun_no_resultados), ShadowToast.getTextOfLatestToast());
    }
}
