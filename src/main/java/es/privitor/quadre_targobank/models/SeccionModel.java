/*
 * Holds one section with a name and a description, each in Spanish and Catalan. Both getters
 * resolve the language on every call from the "IDIOMA" entry of the "quadre" preferences. They use
 * the device language when none is stored, and return the Catalan text only when that value is
 * "ca".
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SeccionModel {

    private String idSeccion;
    private String nombreSeccion_es;
    private String nombreSeccion_ca;
    private String descripcionSeccion_es;
    private String descripcionSeccion_ca;

    public String getIdSeccion() {
        return idSeccion;
    }

    public void setIdSeccion(String idSeccion) {
        this.idSeccion = idSeccion;
    }

    public void setNombreSeccion_es(String nombreSeccion_es) {
        this.nombreSeccion_es = nombreSeccion_es;
    }

    /**
     * With "IDIOMA" stored as "es" on a device set to Catalan, the stored value wins and the
     * Spanish name is returned. The device language is read only when nothing is stored.
     */
    public String getNombreSeccion(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return nombreSeccion_ca;
        else
            return nombreSeccion_es;
    }

    public void setNombreSeccion_ca(String nombreSeccion_ca) {
        this.nombreSeccion_ca = nombreSeccion_ca;
    }

    public void setDescripcionSeccion_es(String descripcionSeccion_es) {
        this.descripcionSeccion_es = descripcionSeccion_es;
    }

    public void setDescripcionSeccion_ca(String descripcionSeccion_ca) {
        this.descripcionSeccion_ca = descripcionSeccion_ca;
    }

    /**
     * Returns null if the variant for the resolved language was never set.
     */
    public String getDescripcionSeccion(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return descripcionSeccion_ca;
        else
            return descripcionSeccion_es;
    }
}
