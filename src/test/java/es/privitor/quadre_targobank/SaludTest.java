/*
 * Tests the health sections against the server, from the section list through providers on the map
 * to a provider's detail and the own centres. abrirSeccion starts ListadoActivity with the extras
 * the menu passes and waits for rows, pulsarFila clicks a row built from the adapter, and
 * Anfitrion.siguiente picks up the screen that opens next. esperarMarcadores waits for the marker
 * titles and for the loading layer to go, and only then casts to MapaActivity. @Before sets the
 * device location before each test, and the nearest-first order and the route URL asserted below
 * depend on that location.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import es.privitor.quadre_targobank.constants.QuadreConstants;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Health sections, their providers and their detail, and the own centres. */
@RunWith(RobolectricTestRunner.class)
public class SaludTest {

    private final QuadreApplication app = (QuadreApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("quadre", Context.MODE_PRIVATE);

    @Before
    public void enElCentroDeBarcelona() {
        Anfitrion.enPlazaCatalunya();
    }

    /** A health row of the side menu, as MenuExpandableAdapter starts it. */
    private static Activity abrirSeccion(String id, String nombre) {
        // The subtitle is empty, and BUSCAR_EN repeats the section name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListadoActivity.class)
                .putExtra("ID_SECCION", id).putExtra("TEXT_CABECERA", nombre).putExtra("TEXT_SUBTITULO", "")
                .putExtra("BUSCAR_EN", nombre);
        Activity listado = Anfitrion.abrir(intent);
        ListView lista = listado.findViewById(R.id.listListado);
        // The wait asks for more than one row because the tests click rows from position 1 on.
        Anfitrion.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 1, 5000);
        return listado;
    }

    private static void pulsarFila(Activity activity, int idLista, int posicion) {
        ListView lista = activity.findViewById(idLista);
        // Passes the view, the position and the adapter's item id, as a real tap supplies them.
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, lista.getAdapter().getItemId(posicion));
    }

    private static MapaActivity esperarMarcadores(Activity mapa, String... titulos) {
        Anfitrion.esperar(() -> Anfitrion.textos(mapa).containsAll(Arrays.asList(titulos)), 5000);
        Anfitrion.esperar(() -> mapa.findViewById(R.id.layoutProgress).getVisibility() == View.GONE, 3000);
        return (MapaActivity) mapa;
    }

    @Test
    public void deLaSeccionALosProveedoresDeUnaSubcategoria() {
        Activity seccion = abrirSeccion("5", "Clínicas concertadas");
        assertTrue(Anfitrion.textos(seccion).containsAll(Arrays.asList("Especialidades", "Clínicas")));
        assertEquals(View.VISIBLE, seccion.findViewById(R.id.layoutAviso).getVisibility());
        // The section's categories must also be cached in preferences, under the URL_CATEGORIAS
        // key with #idSeccion# replaced by "5". That cached JSON already holds the subcategory
        // names shown on the next screen.
        String url = QuadreConstants.getURL_CATEGORIAS(app).replace("#idSeccion#", "5");
        assertTrue(prefs.getString(url, "").contains("Cardiología"));

        pulsarFila(seccion, R.id.listListado, 1);
        Activity subcategorias = Anfitrion.siguiente(2000);
        ListView lista = subcategorias.findViewById(R.id.listListado);
        Anfitrion.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 1, 5000);
        assertTrue(Anfitrion.textos(subcategorias).containsAll(Arrays.asList("Cardiología", "Pediatría")));

        pulsarFila(subcategorias, R.id.listListado, 1);
        MapaActivity mapa = esperarMarcadores(Anfitrion.siguiente(2000), "Dr. Joan Puig", "Dra. Marta Soler");

        // Only subcategory 511's providers, nearest first.
        assertEquals(Arrays.asList("Dr. Joan Puig", "Dra. Marta Soler"), Anfitrion.nombres(mapa));
        // The list button must show a two-row list, one row per marker.
        mapa.findViewById(R.id.buttonListado).performClick();
        Anfitrion.esperar(() -> mapa.findViewById(R.id.layoutListado).getVisibility() == View.VISIBLE, 2000);
        assertEquals(2, ((ListView) mapa.findViewById(R.id.listListadoMapa)).getAdapter().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void elMapaCargadoNoQuedaTapadoPorLaCapaDeCarga() {
        Activity urgencias = abrirSeccion("1", "Urgencias");
        pulsarFila(urgencias, R.id.listListado, 1);
        MapaActivity mapa = esperarMarcadores(Anfitrion.siguiente(2000), "Hospital Central");
        // Idling the main looper for one second lets delayed main-thread work run before the
        // screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The middle of the map, below its one marker, is drawn white: no grey overlay stays on it.
        View zona = (View) mapa.findViewById(R.id.layoutProgress).getParent();
        // The centre of the progress layer's parent is found in window coordinates, because
        // Anfitrion.dibujar draws the whole window.
        int[] origen = new int[2];
        zona.getLocationInWindow(origen);
        assertEquals(Color.WHITE, Anfitrion.dibujar(mapa).getPixel(origen[0] + zona.getWidth() / 2, origen[1] + zona.getHeight() / 2));
    }

    @Test
    public void unaCategoriaSinSubcategoriasYLaBusquedaPorNombre() {
        Activity seccion = abrirSeccion("5", "Clínicas concertadas");
        // Row 2 is a category without subcategories, so it goes straight to the map.
        pulsarFila(seccion, R.id.listListado, 2);
        MapaActivity mapa = esperarMarcadores(Anfitrion.siguiente(2000), "Clínica Sol", "Clínica Mar");
        assertEquals(Arrays.asList("Clínica Sol", "Clínica Mar"), Anfitrion.nombres(mapa));

        // The search box of the section looks for providers by name.
        seccion.findViewById(R.id.buttonBuscar).performClick();
        ((EditText) seccion.findViewById(R.id.editBusqueda)).setText("sol");
        // "sol" must match both "Clínica Sol" and "Dra. Marta Soler", so the name search ignores
        // case.
        seccion.findViewById(R.id.buttonBuscarBuscar).performClick();
        MapaActivity busqueda = esperarMarcadores(Anfitrion.siguiente(2000), "Dra. Marta Soler");
        assertEquals(Arrays.asList("Clínica Sol", "Dra. Marta Soler"), Anfitrion.nombres(busqueda));
    }

    @Test
    public void elDetalleDeUnProveedor() {
        // Handlers are installed so that the dial, contact-insert and http intents below all
        // resolve.
        Anfitrion.instalarApp(Intent.ACTION_DIAL, "tel");
        Anfitrion.instalarApp(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE);
        Anfitrion.instalarApp(Intent.ACTION_VIEW, "http");
        Intent intent = new Intent(app, MapaActivity.class).putExtra("ID_SECCION", "5").putExtra("ID_CATEGORIA", "52")
                .putExtra("TEXT_CABECERA", "Clínicas concertadas").putExtra("BUSCAR_EN", "Clínicas");
        MapaActivity mapa = esperarMarcadores(Anfitrion.abrir(intent), "Clínica Sol");

        // Tapping the marker title and then its address snippet opens the provider's detail.
        Anfitrion.pulsar(mapa, "Clínica Sol");
        Anfitrion.pulsar(mapa, "C/ Mayor 1\n08001 Barcelona");
        ImageView logo = mapa.findViewById(R.id.imageLogoCentro);
        Anfitrion.esperar(() -> logo.getVisibility() == View.VISIBLE && logo.getDrawable() instanceof BitmapDrawable, 5000);
        assertTrue(Anfitrion.textos(mapa).containsAll(Arrays.asList("931112233", "24 horas", "Cuadro médico", "Información general")));

        mapa.findViewById(R.id.buttonDetalleCita).performClick();
        assertEquals("http://cita.example/sol", shadowOf(app).getNextStartedActivity().getDataString());
        mapa.findViewById(R.id.layoutButtonDetalleTelefono).performClick();
        assertEquals("tel:931112233", shadowOf(app).getNextStartedActivity().getDataString());
        mapa.findViewById(R.id.buttonDetalleAgregar).performClick();
        Intent contacto = shadowOf(app).getNextStartedActivity();
        assertEquals("931112233", contacto.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        mapa.findViewById(R.id.layoutDistancia).performClick();
        // The route URL pairs the device location as saddr with the provider's coordinates as
        // daddr.
        assertEquals("http://maps.google.com/maps?saddr=41.387,2.17&daddr=41.3810,2.1730&view=map", shadowOf(app).getNextStartedActivity().getDataString());

        mapa.findViewById(R.id.buttonInformacionGeneral).performClick();
        WebViewActivity informacion = (WebViewActivity) Anfitrion.siguiente(2000);
        // The general information is loaded as HTML data with loadDataWithBaseURL, not from a URL.
        assertTrue(shadowOf((WebView) informacion.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Hospital de día"));
    }

    @Test
    public void losProfesionalesDeUnCentroPropio() {
        Activity seccion = abrirSeccion("CP", "Centros propios");
        // Position 3 of the own centres section leads to subcategories, not to a map.
        pulsarFila(seccion, R.id.listListado, 3);
        Activity subcategorias = Anfitrion.siguiente(2000);
        ListView lista = subcategorias.findViewById(R.id.listListado);
        Anfitrion.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 1, 5000);
        pulsarFila(subcategorias, R.id.listListado, 1);
        MapaActivity mapa = esperarMarcadores(Anfitrion.siguiente(2000), "Centro de fisioterapia");

        Anfitrion.pulsar(mapa, "Centro de fisioterapia");
        Anfitrion.pulsar(mapa, "C/ Balmes 80\n08008 Barcelona");
        // buttonMedicos only appears once the centre's professionals have loaded, so the test
        // waits for it before tapping.
        Anfitrion.esperar(() -> mapa.findViewById(R.id.buttonMedicos).getVisibility() == View.VISIBLE, 5000);
        Anfitrion.pulsar(mapa, "Fisioterapeutas");

        assertEquals(View.VISIBLE, mapa.findViewById(R.id.layoutMedicos).getVisibility());
        assertTrue(Anfitrion.textos(mapa).containsAll(Arrays.asList("Laura Costa", "Rehabilitación")));
    }

    @Test
    public void elDetalleEnCatalan() {
        prefs.edit().putString("IDIOMA", "ca").commit();
        Intent intent = new Intent(app, MapaActivity.class).putExtra("ID_SECCION", "5").putExtra("ID_CATEGORIA", "52")
                .putExtra("TEXT_CABECERA", "Clíniques").putExtra("BUSCAR_EN", "Clíniques");
        MapaActivity mapa = esperarMarcadores(Anfitrion.abrir(intent), "Clínica Sol");

        // The first result's marker is selected in code. The Catalan texts must then replace the
        // Spanish ones in the detail.
        mapa.seleccionarMarcador(mapa.resultados.get(0).getMarker(), true, false);
        Anfitrion.esperar(() -> Anfitrion.textos(mapa).contains("24 hores"), 5000);
        assertTrue(Anfitrion.textos(mapa).contains("Quadre mèdic"));
    }

    @Test
    public void unaRespuestaMalFormadaLoAvisa() {
        // A host whose answer to every path is the sections catalogue, not a provider list.
        prefs.edit().putString("URL_BASE", "localhost/quadre/secciones?").commit();
        Intent intent = new Intent(app, MapaActivity.class).putExtra("ID_SECCION", "5").putExtra("ID_CATEGORIA", "52")
                .putExtra("TEXT_CABECERA", "Clínicas").putExtra("BUSCAR_EN", "Clínicas");
        // The wrong list shape must end in the comun_error_json toast rather than a crash.
        Anfitrion.abrir(intent);

        Anfitrion.esperar(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(app.getString(R.string.comun_error_json), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fetches a page body as UTF-8, so the tests can check what the WebViews were pointed at.
     */
    private static String leer(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void losCentrosPropios() throws Exception {
        Anfitrion.instalarApp(Intent.ACTION_DIAL, "tel");
        Activity seccion = abrirSeccion("CP", "Centros propios");
        assertTrue(Anfitrion.textos(seccion).containsAll(Arrays.asList("Centro médico", "Centro dental")));

        pulsarFila(seccion, R.id.listListado, 1);
        Activity medico = Anfitrion.siguiente(2000);
        // Row 1 of the own centres opens MapaMedicoActivity, and row 2 opens MapaDentalActivity.
        assertTrue(medico instanceof MapaMedicoActivity);
        Anfitrion.esperar(() -> Anfitrion.textos(medico).contains("Calle Ejemplo 1, Barcelona"), 3000);
        assertEquals(View.GONE, medico.findViewById(R.id.layoutProgress).getVisibility());
        medico.findViewById(R.id.buttonDetallePropioMedicoTlf).performClick();
        assertEquals("tel:930000000", shadowOf(app).getNextStartedActivity().getDataString());
        medico.findViewById(R.id.buttonDetallePropioMedicoInformacion).performClick();
        CentrosPropiosActivity paginas = (CentrosPropiosActivity) Anfitrion.siguiente(2000);
        String informacion = shadowOf((WebView) paginas.findViewById(R.id.webInformacion)).getLastLoadedUrl();
        // The information page URL must equal the Spanish-language constant for the medical
        // centre.
        assertEquals(QuadreConstants.getURL_CENTRO_MEDICO_INFO_ES(app), informacion);
        assertTrue(leer(informacion).contains("Centro médico"));
        // The specialities button must reveal a second WebView whose page lists the specialities.
        paginas.findViewById(R.id.buttonEspecialidades).performClick();
        assertEquals(View.VISIBLE, paginas.findViewById(R.id.webEspecialidades).getVisibility());
        assertTrue(leer(shadowOf((WebView) paginas.findViewById(R.id.webEspecialidades)).getLastLoadedUrl()).contains("Pediatría"));

        pulsarFila(seccion, R.id.listListado, 2);
        Activity dental = Anfitrion.siguiente(2000);
        assertTrue(dental instanceof MapaDentalActivity);
        Anfitrion.esperar(() -> Anfitrion.textos(dental).contains("CENTRO DENTAL"), 3000);
        assertEquals(View.GONE, dental.findViewById(R.id.layoutProgress).getVisibility());
        dental.findViewById(R.id.buttonDetallePropioDentalInformacion).performClick();
        paginas = (CentrosPropiosActivity) Anfitrion.siguiente(2000);
        assertTrue(leer(shadowOf((WebView) paginas.findViewById(R.id.webInformacion)).getLastLoadedUrl()).contains("Centro dental"));
        assertNotNull(paginas);
    }
}
