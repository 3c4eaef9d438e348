/*
 * Holds one element of a detail view: an id plus two titles, each in Spanish and Catalan.
 * getTitulo1 and getTitulo2 resolve the language on each call by reading "IDIOMA" from the
 * "quadre" preferences. They use the device language when nothing is stored, and return the
 * Catalan title only when the result is exactly "ca".
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class DetalleElementoModel {

    private String idElemento;
    private String titulo1_es;
    private String titulo1_ca;
    private String titulo2_es;
    private String titulo2_ca;

    public String getIdElemento() {
        return idElemento;
    }

    public void setIdElemento(String idElemento) {
        this.idElemento = idElemento;
    }

    public void setTitulo1_es(String titulo1_es) {
        this.titulo1_es = titulo1_es;
    }

    public void setTitulo2_es(String titulo2_es) {
        this.titulo2_es = titulo2_es;
    }

    /**
     * With "IDIOMA" unset and a device language of "ca", the Catalan title is returned even though
     * no language was ever chosen in the app.
     */
    public String getTitulo1(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        // A Catalan title that was never set comes back as null; there is no fallback to Spanish.
        if(currentLocale!=null && currentLocale.equals("ca"))
            return titulo1_ca;
        else
            return titulo1_es;
    }

    public void setTitulo1_ca(String titulo1_ca) {
        this.titulo1_ca = titulo1_ca;
    }

    public String getTitulo2(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return titulo2_ca;
        else
            return titulo2_es;
    }

    public void setTitulo2_ca(String titulo2_ca) {
        this.titulo2_ca = titulo2_ca;
    }
}
