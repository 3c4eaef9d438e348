package es.privitor.quadre_targobank;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.privitor.quadre_targobank.models.ResultadoModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as a phone plays it: runs the main looper while the app's background work
 * goes on, and opens the screens that the app starts.
 */
public final class Anfitrion {

    private Anfitrion() {
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after ms. */
    public static void esperar(BooleanSupplier condicion, long ms) {
        long limite = System.currentTimeMillis() + ms;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("timed out after " + ms + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Activity abrir(Intent intent) {
        try {
            Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(clase, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start a screen, and opens it. */
    public static Activity siguiente(long ms) {
        Intent[] iniciada = new Intent[1];
        esperar(() -> (iniciada[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, ms);
        return abrir(iniciada[0]);
    }

    /**
     * From here on, starting an intent that no installed app handles fails, as on a phone; each
     * call installs an app that handles the action for that data: a MIME type (with a slash), a
     * URI scheme, or none.
     */
    public static void instalarApp(String accion, String dato) {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName app = new ComponentName("app." + accion, "app." + accion + ".Inicio");
        IntentFilter filtro = new IntentFilter(accion);
        try {
            if (dato != null && dato.contains("/")) {
                filtro.addDataType(dato);
            } else if (dato != null) {
                filtro.addDataScheme(dato);
            }
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filtro);
    }

    /**
     * Taps what shows the text on the screen: the view itself, or the nearest view around it that
     * takes taps. Fails when nothing shows it.
     */
    public static void pulsar(Activity activity, String texto) {
        View vista = buscar(activity.getWindow().getDecorView(), texto);
        if (vista == null) {
            throw new AssertionError("nothing shows \"" + texto + "\" in " + textos(activity));
        }
        while (!vista.hasOnClickListeners() && vista.getParent() instanceof View) {
            vista = (View) vista.getParent();
        }
        vista.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View buscar(View vista, String texto) {
        if (!vista.isShown()) {
            return null;
        }
        if (vista instanceof TextView && texto.equals(((TextView) vista).getText().toString())) {
            return vista;
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                View encontrada = buscar(((ViewGroup) vista).getChildAt(i), texto);
                if (encontrada != null) {
                    return encontrada;
                }
            }
        }
        return null;
    }

    /** The phone, with location permission, knows it is in Plaça de Catalunya, Barcelona. */
    public static void enPlazaCatalunya() {
        estoyEn(41.3870, 2.1700);
    }

    /** The phone, with location permission, knows it is at that point. */
    public static void estoyEn(double latitud, double longitud) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location aqui = new Location(LocationManager.NETWORK_PROVIDER);
        aqui.setLatitude(latitud);
        aqui.setLongitude(longitud);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, aqui);
    }

    /** The names of the results a map screen holds, in its order. */
    public static List<String> nombres(MapaActivity mapa) {
        List<String> nombres = new ArrayList<>();
        for (ResultadoModel r : mapa.resultados) {
            nombres.add(r.getNombreResultado(mapa));
        }
        return nombres;
    }

    /** The screen as it is drawn now (under GraphicsMode NATIVE). */
    public static Bitmap dibujar(Activity activity) {
        View raiz = activity.getWindow().getDecorView();
        Bitmap captura = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(captura));
        return captura;
    }

    /** The texts shown on the screen, in order. */
    public static List<String> textos(Activity activity) {
        List<String> textos = new ArrayList<>();
        recoger(activity.getWindow().getDecorView(), textos);
        return textos;
    }

    private static void recoger(View vista, List<String> textos) {
        if (!vista.isShown()) {
            return;
        }
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            textos.add(((TextView) vista).getText().toString());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                recoger(((ViewGroup) vista).getChildAt(i), textos);
            }
        }
    }
}
