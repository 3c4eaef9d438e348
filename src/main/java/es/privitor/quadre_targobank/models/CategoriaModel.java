/*
 * Holds one category and its subcategories, keeping each visible text in a Spanish and a Catalan
 * variant. The setters fill the two variants separately. Each text getter takes a Context and
 * reads the "IDIOMA" entry of the private "quadre" preferences on every call, returning the
 * Catalan field only when that value is "ca". Because the language is looked up on each read
 * rather than stored, a language change applies to the next read without rebuilding the model.
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoriaModel {

    private String idCategoria;
    private String nombreCategoria_es;
    private String nombreCategoria_ca;
    private String infoEnPantalla_es;
    private String infoEnPantalla_ca;
    private String descAmpliada_es;
    private String descAmpliada_ca;

    /**
     * Starts as an empty list, so getSubcategorias returns a non-null list until setSubcategorias
     * is given null. The setter keeps the caller's reference, so later changes to that list show
     * through here.
     */
    private List<SubcategoriaModel> subcategorias = new ArrayList<>();

    public String getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(String idCategoria) {
        this.idCategoria = idCategoria;
    }

    public void setNombreCategoria_es(String nombreCategoria_es) {
        this.nombreCategoria_es = nombreCategoria_es;
    }

    /**
     * When no language is stored, the device default language decides. For example, a phone set to
     * English gives "en", which is not "ca", so the Spanish name is returned.
     */
    public String getNombreCategoria(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        // The match is exact and case-sensitive. If the Catalan field was never set, null is
        // returned rather than the Spanish text.
        if(currentLocale!=null && currentLocale.equals("ca"))
            return nombreCategoria_ca;
        else
            return nombreCategoria_es;
    }

    public void setNombreCategoria_ca(String nombreCategoria_ca) {
        this.nombreCategoria_ca = nombreCategoria_ca;
    }

    public void setInfoEnPantalla_es(String infoEnPantalla_es) {
        this.infoEnPantalla_es = infoEnPantalla_es;
    }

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

    public String getDescAmpliada(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return descAmpliada_ca;
        else
            return descAmpliada_es;
    }

    public void setDescAmpliada_es(String descAmpliada_es) {
        this.descAmpliada_es = descAmpliada_es;
    }

    public void setDescAmpliada_ca(String descAmpliada_ca) {
        this.descAmpliada_ca = descAmpliada_ca;
    }

    public void setInfoEnPantalla_ca(String infoEnPantalla_ca) {
        this.infoEnPantalla_ca = infoEnPantalla_ca;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this category.
     */
    public List<SubcategoriaModel> getSubcategorias() {
        return subcategorias;
    }

    public void setSubcategorias(List<SubcategoriaModel> subcategorias) {
        this.subcategorias = subcategorias;
    }
}
