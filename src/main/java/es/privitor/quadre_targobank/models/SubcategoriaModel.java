/*
 * Holds one subcategory of a CategoriaModel, with a name and on-screen information text in Spanish
 * and Catalan. Its two getters read "IDIOMA" from the "quadre" preferences each time, fall back to
 * the device language, and pick the Catalan text only for an exact "ca".
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class SubcategoriaModel {

    private String idSubcategoria;
    private String nombreSubcategoria_es;
    private String nombreSubcategoria_ca;
    private String infoEnPantalla_es;
    private String infoEnPantalla_ca;

    public String getIdSubcategoria() {
        return idSubcategoria;
    }

    public void setIdSubcategoria(String idSubcategoria) {
        this.idSubcategoria = idSubcategoria;
    }

    public void setNombreSubcategoria_es(String nombreSubcategoria_es) {
        this.nombreSubcategoria_es = nombreSubcategoria_es;
    }

    /**
     * A stored "ca" returns nombreSubcategoria_ca. Any other stored value, or an unset value on a
     * device not set to Catalan, returns nombreSubcategoria_es.
     */
    public String getNombreSubcategoria(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return nombreSubcategoria_ca;
        else
            return nombreSubcategoria_es;
    }

    public void setNombreSubcategoria_ca(String nombreSubcategoria_ca) {
        this.nombreSubcategoria_ca = nombreSubcategoria_ca;
    }

    public void setInfoEnPantalla_es(String infoEnPantalla_es) {
        this.infoEnPantalla_es = infoEnPantalla_es;
    }

    public void setInfoEnPantalla_ca(String infoEnPantalla_ca) {
        this.infoEnPantalla_ca = infoEnPantalla_ca;
    }

    /**
     * Name and information are looked up separately, so each read costs a preferences lookup. Each
     * may return null if its variant for that language was never set.
     */
    public String getInfoEnPantalla(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return infoEnPantalla_ca;
        else
            return infoEnPantalla_es;
    }
}
