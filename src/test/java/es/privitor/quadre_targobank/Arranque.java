package es.privitor.quadre_targobank;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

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
        Activity pantalla = Anfitrion.siguiente(15000);
        mostrar(pantalla);
        // On a first run the main menu opens the legal notice on top of it.
        pantalla = Anfitrion.siguiente(2000);
        mostrar(pantalla);
    }

    private static void mostrar(Activity pantalla) throws IOException {
        String nombre = pantalla.getClass().getSimpleName();
        System.out.println("== " + nombre);
        for (String texto : Anfitrion.textos(pantalla)) {
            System.out.println("   " + texto);
        }
        View raiz = pantalla.getWindow().getDecorView();
        Bitmap captura = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(captura));
        try (OutputStream out = new FileOutputStream("target/" + nombre + ".png")) {
            captura.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: target/" + nombre + ".png");
    }
}
