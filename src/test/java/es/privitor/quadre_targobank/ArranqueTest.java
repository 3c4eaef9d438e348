/*
 * Starts the app from the splash screen and checks the resulting menu. It verifies the stored copy
 * of the downloaded sections, the menu built from them and the count of unread messages. It also
 * checks that with a host where nothing listens, the app still reaches the menu after a connection
 * warning.
 */
package es.privitor.quadre_targobank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import es.privitor.quadre_targobank.constants.QuadreConstants;
import es.privitor.quadre_targobank.models.MenuElementoModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    private final QuadreApplication app = (QuadreApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("quadre", Context.MODE_PRIVATE);

    /**
     * Position of the health group in the expandable list, fixed by the order of sections the
     * server returns.
     */
    private static final int GRUPO_SALUD = 6;

    @Test
    public void elArranqueTraeLasSeccionesYAbreElMenu() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash screen downloads before it starts the menu, so the wait allows up to 15 s for
        // the network.
        Activity menu = Anfitrion.siguiente(15000);

        assertTrue(menu instanceof MenuActivity);
        // The sections response is cached in preferences with its own URL as the key.
        assertTrue(prefs.getString(QuadreConstants.getURL_SECCIONES(app), "").contains("Clínicas concertadas"));
        ExpandableListAdapter adapter = ((ExpandableListView) menu.findViewById(R.id.lvExp)).getExpandableListAdapter();
        List<String> salud = new ArrayList<>();
        // The children are read through the adapter, so the group does not need to be expanded.
        for (int i = 0; i < adapter.getChildrenCount(GRUPO_SALUD); i++) {
            salud.add(((MenuElementoModel) adapter.getChild(GRUPO_SALUD, i)).getNombre());
        }
        assertEquals(Arrays.asList("Urgencias", "Clínicas concertadas", "Dental", "Centros propios", "Farmacias"), salud);
        // Both of the company's messages in the server's data are unread for a new device.
        assertEquals(2, app.notificacionesNoLeidas);
        // First run: the legal notice opens over the menu.
        assertTrue(Anfitrion.siguiente(2000) instanceof LegalActivity);
    }

    @Test
    public void sinServidorAvisaDeLaConexionYAbreElMenu() {
        // A host where no server listens, as the environment screen would save it.
        prefs.edit().putString("URL_BASE", "localhost:9").commit();

        Robolectric.buildActivity(SplashActivity.class).setup();

        assertTrue(Anfitrion.siguiente(15000) instanceof MenuActivity);
        // A failed download shows this toast but still opens the menu.
        assertEquals("Revise su conexión a Internet", ShadowToast.getTextOfLatestToast());
    }
}
