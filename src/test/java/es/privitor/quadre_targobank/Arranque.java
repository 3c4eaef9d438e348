package es.privitor.quadre_targobank;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ExpandableListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start driver (README: mvn test -Dtest=Arranque): launches the launcher activity as a phone
 * would, lets it run until the main menu shows, prints the texts of each screen reached and saves
 * their screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws IOException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity menu = Anfitrion.siguiente(15000);
        // On a first run the main menu opens the legal notice on top of it.
        mostrar(Anfitrion.siguiente(2000));
        // Under it, the menu, with its banner loaded and the health group open as a user taps it.
        long inicio = System.currentTimeMillis();
        Anfitrion.esperar(() -> System.currentTimeMillis() > inicio + 1500, 3000);
        ((ExpandableListView) menu.findViewById(R.id.lvExp)).expandGroup(6);
        Anfitrion.esperar(() -> true, 0);
        mostrar(menu);
    }

    private static void mostrar(Activity pantalla) throws IOException {
        String nombre = pantalla.getClass().getSimpleName();
        System.out.println("== " + nombre);
        for (String texto : Anfitrion.textos(pantalla)) {
            System.out.println("   " + texto);
        }
        try (OutputStream out = new FileOutputStream("target/" + nombre + ".png")) {
            Anfitrion.dibujar(pantalla).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/" + nombre + ".png");
    }
}
