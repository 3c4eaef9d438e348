/*
 * Tests the workshop list and map, claim declaration, my car and the video call, opening each
 * screen with the extras the menu would pass. @Before places the phone at a fixed point with
 * location permission, so distances and the car position are measured from there. @After restores
 * the default time zone that laHoraEs replaces. Before any screen starts another app,
 * Anfitrion.instalarApp registers a handler for it. This is required because instalarApp also
 * makes unresolved intents fail.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.TallerModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Workshops, claim declaration, my car and the video call. */
@RunWith(RobolectricTestRunner.class)
public class AutoTest {

    private final QuadreApplication app = (QuadreApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("quadre", Context.MODE_PRIVATE);
    /**
     * The zone is captured when the test instance is built, before any test changes it.
     */
    private final TimeZone zonaOriginal = TimeZone.getDefault();

    @Before
    public void enPlazaCatalunya() {
        Anfitrion.enPlazaCatalunya();
    }

    @After
    public void horaOriginal() {
        TimeZone.setDefault(zonaOriginal);
    }

    /**
     * Builds the intent the way the menu does, with section "13" and a header title.
     */
    private static Intent desdeElMenu(Class<?> pantalla, String cabecera) {
        return new Intent(RuntimeEnvironment.getApplication(), pantalla).putExtra("ID_SECCION", "13").putExtra("TEXT_CABECERA", cabecera);
    }

    /**
     * Returns the targets of every link span in the view's text, here tel: links. The text must be
     * Spanned.
     */
    private static List<String> telefonos(TextView texto) {
        List<String> enlaces = new ArrayList<>();
        for (URLSpan span : ((Spanned) texto.getText()).getSpans(0, texto.getText().length(), URLSpan.class)) {
            enlaces.add(span.getURL());
        }
        return enlaces;
    }

    @Test
    public void losTalleresDeLunasMasCercanos() {
        // Without this handler, the add-contact button further down would find no app once
        // activity checking is on.
        Anfitrion.instalarApp(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE);
        Activity talleres = Anfitrion.abrir(desdeElMenu(TalleresActivity.class, "Talleres"));
        ListView opciones = talleres.findViewById(R.id.listOpciones);
        // The row passed to the click is freshly built from the adapter for option 0.
        opciones.performItemClick(opciones.getAdapter().getView(0, null, opciones), 0, 0);
        Activity concertados = Anfitrion.siguiente(2000);
        assertTrue(concertados instanceof TalleresConcertadosActivity);
        assertEquals(Arrays.asList("tel:900000000"), telefonos(concertados.findViewById(R.id.textDeclarar)));
        opciones.performItemClick(opciones.getAdapter().getView(1, null, opciones), 1, 1);
        // The second option opens the map from the same list screen.
        MapaActivity mapa = (MapaActivity) Anfitrion.siguiente(2000);

        // The last name appearing shows that the server's list has arrived and been drawn.
        Anfitrion.esperar(() -> Anfitrion.textos(mapa).contains("Lunas L'Hospitalet"), 5000);
        List<String> nombres = new ArrayList<>();
        for (TallerModel taller : mapa.talleres) {
            nombres.add(taller.getNombre(mapa));
        }
        assertEquals(Arrays.asList("Lunas Eixample", "Lunas Poblenou", "Lunas L'Hospitalet"), nombres);
        // The server's XML is cached under URL_TALLERES[2].
        assertTrue(prefs.getString(QuadreConstants.URL_TALLERES[2], "").contains("<taller>"));

        // The list shows each workshop's distance.
        mapa.findViewById(R.id.buttonListado).performClick();
        ListView lista = mapa.findViewById(R.id.listListadoMapa);
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals(View.VISIBLE, fila.findViewById(R.id.textView3).getVisibility());
        // The first row shows its distance in metres from the phone's position.
        assertEquals("Distancia: 549 m", ((TextView) fila.findViewById(R.id.textView3)).getText().toString());
        // Shown again after I move, the same row gives the distance from where I am now.
        Anfitrion.estoyEn(41.3920, 2.1650);
        lista.getAdapter().getView(0, fila, lista);
        assertEquals(((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.textView3)).getText().toString(),
                ((TextView) fila.findViewById(R.id.textView3)).getText().toString());

        lista.performItemClick(fila, 0, 0);
        // The detail panel appears asynchronously after the item click.
        Anfitrion.esperar(() -> mapa.findViewById(R.id.layoutDetalle).getVisibility() == View.VISIBLE, 2000);
        assertTrue(Anfitrion.textos(mapa).containsAll(Arrays.asList("Lunas Eixample", "C/ Consell de Cent 300\n08007 Barcelona", "934550001", "L-V 8:00-19:00")));
        mapa.findViewById(R.id.buttonDetalleAgregar).performClick();
        Intent contacto = shadowOf(app).getNextStartedActivity();
        // Adding the workshop as a contact passes its phone and its two-line address.
        assertEquals("934550001", contacto.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("C/ Consell de Cent 300\n08007 Barcelona", contacto.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
    }

    @Test
    public void losTalleresGuardadosSeVenAntesQueLosDelServidor() {
        // The TALLERES extra puts the map in workshop mode.
        MapaActivity mapa = (MapaActivity) Anfitrion.abrir(desdeElMenu(MapaActivity.class, "TALLERES DE LUNAS").putExtra("TALLERES", "TALLERES"));
        // The test waits for the server's three workshops before overwriting the cache, so the
        // first load cannot overwrite the test's data.
        Anfitrion.esperar(() -> mapa.talleres != null && mapa.talleres.size() == 3, 5000);
        // One of them has no position, so it can't be on the map.
        prefs.edit().putString(QuadreConstants.URL_TALLERES[2], "<talleres><taller><id>8</id><nombreES>Lunas sin sitio</nombreES></taller>"
                + "<taller><id>9</id><nombreES>Lunas de ayer</nombreES>"
                + "<nombreCA>Vidres d'ahir</nombreCA><latitud>41.38</latitud><longitud>2.17</longitud></taller></talleres>").commit();

        // The map loads again: the stored answer is drawn at once, the server's when it arrives.
        mapa.onMapLoaded();
        // The cached XML is used synchronously. Workshop 8 has no latitude or longitude, so only
        // one workshop is left, and it is named in Spanish.
        assertEquals(1, mapa.talleres.size());
        assertEquals("Lunas de ayer", mapa.talleres.get(0).getNombre(mapa));
        // The server's answer then replaces the cached list.
        Anfitrion.esperar(() -> mapa.talleres.size() == 3, 5000);
    }

    @Test
    public void declararUnSiniestroConSusTelefonos() {
        Activity declarar = Anfitrion.abrir(desdeElMenu(DeclararActivity.class, "Declarar un siniestro"));

        // The declaration text links two numbers, in national and international form.
        assertEquals(Arrays.asList("tel:900000000", "tel:+34900000000"), telefonos(declarar.findViewById(R.id.textDeclarar)));
    }

    @Test
    public void miCocheSeAparcaSeRecuerdaYSeQuita() {
        // The contacts and web handlers serve the two buttons that leave the app.
        Anfitrion.instalarApp(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_TYPE);
        Anfitrion.instalarApp(Intent.ACTION_VIEW, "http");
        Activity coche = Anfitrion.abrir(new Intent(app, MiCocheActivity.class));
        // The progress layout is gone once the screen has finished looking up the position.
        Anfitrion.esperar(() -> coche.findViewById(R.id.layoutProgress).getVisibility() == View.GONE, 3000);

        coche.findViewById(R.id.buttonDetalleMiCochePoner).performClick();
        // The latitude is stored as text, 41.3870 written as "41.387".
        assertEquals("41.387", prefs.getString("MI_COCHE_LATITUD", null));
        assertEquals("Barcelona", prefs.getString("MI_COCHE_TITULO", null));
        assertEquals("Plaça de Catalunya 1\n08002 Barcelona", prefs.getString("MI_COCHE_DESCRIPCION", null));
        coche.findViewById(R.id.buttonDetallePropioMiCoche).performClick();
        Intent contacto = shadowOf(app).getNextStartedActivity();
        assertEquals("Plaça de Catalunya 1\n08002 Barcelona", contacto.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
        coche.findViewById(R.id.layoutDistancia).performClick();
        // The phone has not moved, so the route's start and destination are the same point.
        assertEquals("http://maps.google.com/maps?saddr=41.387,2.17&daddr=41.387,2.17&view=map", shadowOf(app).getNextStartedActivity().getDataString());

        // Reopened, the screen shows the car where it was left.
        Activity otraVez = Anfitrion.abrir(new Intent(app, MiCocheActivity.class));
        // The screen reads the saved car from preferences; a visible remove button means a car is
        // parked.
        Anfitrion.esperar(() -> otraVez.findViewById(R.id.buttonDetalleMiCocheQuitar).getVisibility() == View.VISIBLE, 3000);
        assertEquals("Barcelona", ((TextView) otraVez.findViewById(R.id.textDetallePropioMicoche)).getText().toString());

        otraVez.findViewById(R.id.buttonDetalleMiCocheQuitar).performClick();
        // Removing clears the saved car, brings back the park button and hides the distance.
        assertNull(prefs.getString("MI_COCHE_LATITUD", null));
        assertEquals(View.VISIBLE, otraVez.findViewById(R.id.buttonDetalleMiCochePoner).getVisibility());
        assertEquals(View.GONE, otraVez.findViewById(R.id.layoutDistancia).getVisibility());
    }

    /** Makes the device's clock read that day of the week and hour, whatever the real time. */
    private static void laHoraEs(int diaSemana, int hora) {
        // Takes the current UTC time, moves a copy to the wanted weekday and hour within the same
        // week, and uses the difference as the raw offset of a new default zone. Minutes and
        // seconds stay as they are. Example: if it is Monday 09:00 UTC and the target is Wednesday
        // 10:00, the offset is 2 days plus 1 hour, 176,400,000 ms. A week is 604,800,000 ms, so
        // the cast to int cannot overflow.
        Calendar ahora = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar objetivo = (Calendar) ahora.clone();
        objetivo.set(Calendar.DAY_OF_WEEK, diaSemana);
        objetivo.set(Calendar.HOUR_OF_DAY, hora);
        TimeZone.setDefault(new SimpleTimeZone((int) (objetivo.getTimeInMillis() - ahora.getTimeInMillis()), "Prueba"));
    }

    @Test
    public void fueraDeHorarioLaVideollamadaAvisaYSeCierra() {
        // Out of hours, the screen finishes at once and starts the notice dialog instead.
        laHoraEs(Calendar.SATURDAY, 12);
        Activity video = Anfitrion.abrir(desdeElMenu(VideollamadaActivity.class, "Videollamada"));
        assertTrue(video.isFinishing());
        assertEquals(VideollamadaDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // 20:00 and 07:00 on a weekday are both rejected, which bounds the weekday window on both
        // sides.
        laHoraEs(Calendar.WEDNESDAY, 20);
        assertTrue(Anfitrion.abrir(desdeElMenu(VideollamadaActivity.class, "Videollamada")).isFinishing());
        laHoraEs(Calendar.WEDNESDAY, 7);
        assertTrue(Anfitrion.abrir(desdeElMenu(VideollamadaActivity.class, "Videollamada")).isFinishing());
    }

    private static Activity videollamadaEnHorario() {
        // 10:00 on a Wednesday falls inside the window, so the screen stays open.
        laHoraEs(Calendar.WEDNESDAY, 10);
        Activity video = Anfitrion.abrir(desdeElMenu(VideollamadaActivity.class, "Videollamada"));
        assertFalse(video.isFinishing());
        return video;
    }

    private static void siguiente(Activity video, String dni) {
        ((EditText) video.findViewById(R.id.editDni)).setText(dni);
        video.findViewById(R.id.buttonSiguiente).performClick();
    }

    @Test
    public void enHorarioElDniAbreLaAppDeVideoOSuTienda() {
        Activity video = videollamadaEnHorario();

        siguiente(video, "1234");
        assertEquals(app.getString(R.string.dni_invalido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An invalid DNI only shows the dialog and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        siguiente(video, "12345678Z");
        // A valid DNI with the video app absent sends the user to that app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.talk", shadowOf(app).getNextStartedActivity().getDataString());

        // Installs the package together with a launcher activity, so the same DNI now launches
        // that activity.
        PackageInfo appVideo = new PackageInfo();
        appVideo.packageName = "com.google.android.talk";
        shadowOf(app.getPackageManager()).installPackage(appVideo);
        ComponentName inicio = new ComponentName("com.google.android.talk", "com.google.android.talk.Inicio");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(inicio);
        android.content.IntentFilter filtro = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filtro.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(inicio, filtro);
        siguiente(video, "12345678Z");
        assertEquals(inicio, shadowOf(app).getNextStartedActivity().getComponent());
    }

    /** The part of the instructions that shows in red. */
    private String enRojo() {
        Spanned texto = (Spanned) ((TextView) videollamadaEnHorario().findViewById(R.id.tvVideoInstruc1)).getText();
        // Takes the text from the start of the first colour span to the end, which assumes the red
        // part runs to the end of the text.
        return texto.subSequence(texto.getSpanStart(texto.getSpans(0, texto.length(), ForegroundColorSpan.class)[0]), texto.length()).toString();
    }

    @Test
    public void elHorarioDeLasInstruccionesSaleEnRojoEnCadaIdioma() {
        assertEquals("Atención de lunes a viernes de 8:00 a 20:00.", enRojo());
        // A phone in Catalan, with no language chosen in the app.
        RuntimeEnvironment.setQualifiers("ca");
        assertEquals("Atenció de dilluns a divendres de 8:00 a 20:00.", enRojo());
        prefs.edit().putString("IDIOMA", "ca").commit();
        assertEquals("Atenció de dilluns a divendres de 8:00 a 20:00.", enRojo());
    }

    @Test
    public void laInformacionSePuedeOcultarParaLaProximaVez() {
        Activity video = videollamadaEnHorario();
        assertEquals(View.VISIBLE, video.findViewById(R.id.layoutVideollamadaInformacion).getVisibility());

        ((ToggleButton) video.findViewById(R.id.toggleVideollamadaRecordar)).setChecked(true);
        // Pressing next with an empty DNI still saves the remember choice, so the next screen
        // hides the information panel.
        siguiente(video, "");

        assertEquals(View.GONE, videollamadaEnHorario().findViewById(R.id.layoutVideollamadaInformacion).getVisibility());
    }
}
