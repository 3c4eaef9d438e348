/*
 * Holds one promotions category with its promotion subcategories and a name in Spanish and
 * Catalan. getNombreCategoria picks the name from the "IDIOMA" value in the "quadre" preferences,
 * falling back to the device language, and returns the Catalan name only for "ca".
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CategoriaPromocionesModel {

    private String idCategoria;
    private String nombreCategoriaES;
    private String nombreCategoriaCA;

    /**
     * Empty by default, so callers can iterate without a null check. The getter hands out this
     * same list, and the setter replaces it by reference.
     */
    private List<SubcategoriaPromocionesModel> listaSubCategoriasPromociones = new ArrayList<>();

    public String getIdCategoria() {
        return idCategoria;
    }

    public void setIdCategoria(String idCategoria) {
        this.idCategoria = idCategoria;
    }

    public void setNombreCategoriaES(String nombreCategoriaES) {this.nombreCategoriaES = nombreCategoriaES;}

    public String getNombreCategoria(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        // Any other value, such as "es" or "en", returns the Spanish name.
        if(currentLocale!=null && currentLocale.equals("ca"))
            return nombreCategoriaCA;
        else
            return nombreCategoriaES;
    }

    public void setNombreCategoriaCA(String nombreCategoriaCA) {
        this.nombreCategoriaCA = nombreCategoriaCA;
    }

    public List<SubcategoriaPromocionesModel> getListaSubCategoriasPromociones() {
        return listaSubCategoriasPromociones;
    }

    public void setListaSubCategoriasPromociones(List<SubcategoriaPromocionesModel> listaSubCategoriasPromociones) {
        this.listaSubCategoriasPromociones = listaSubCategoriasPromociones;
    }

}
