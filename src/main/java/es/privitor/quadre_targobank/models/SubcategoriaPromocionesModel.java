/*
 * Holds one promotions subcategory, the level between CategoriaPromocionesModel and its
 * PromocionModel entries, with a name and description in Spanish and Catalan. The getters look up
 * "IDIOMA" in the "quadre" preferences on each call, use the device language when it is unset, and
 * return the Catalan text only for "ca".
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SubcategoriaPromocionesModel {

    private String idSubCategoria;
    private String nombreSubCategoriaES;
    private String nombreSubCategoriaCA;
    private String descripcionSubCategoriaES;
    private String descripcionSubCategoriaCA;

    /**
     * Empty by default, so an unfilled subcategory still yields an iterable list.
     * getListaPromociones returns this same list, and setListaPromociones swaps in the caller's
     * reference.
     */
    private List<PromocionModel> listaPromociones = new ArrayList<>();

    public String getIdSubCategoria() {
        return idSubCategoria;
    }

    public void setIdSubCategoria(String idSubCategoria) {
        this.idSubCategoria = idSubCategoria;
    }

    public void setNombreSubCategoriaES(String nombreSubCategoriaES) {this.nombreSubCategoriaES = nombreSubCategoriaES;}

    /**
     * An unset "IDIOMA" on a device whose language is "en" gives "en", which is not "ca", so
     * nombreSubCategoriaES is returned.
     */
    public String getNombreSubCategoria(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return nombreSubCategoriaCA;
        else
            return nombreSubCategoriaES;
    }

    public void setNombreSubCategoriaCA(String nombreSubCategoriaCA) {this.nombreSubCategoriaCA = nombreSubCategoriaCA;}

    public void setDescripcionSubCategoriaES(String descripcionSubCategoriaES) {this.descripcionSubCategoriaES = descripcionSubCategoriaES;}

    public void setDescripcionSubCategoriaCA(String descripcionSubCategoriaCA) {this.descripcionSubCategoriaCA = descripcionSubCategoriaCA;}

    /**
     * The description uses the same rule; a null Catalan description is returned as null, with no
     * fallback to Spanish.
     */
    public String getDescripcionSubCategoria(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return descripcionSubCategoriaCA;
        else
            return descripcionSubCategoriaES;
    }

    public List<PromocionModel> getListaPromociones() {
        return listaPromociones;
    }

    public void setListaPromociones(List<PromocionModel> listaPromociones) {
        this.listaPromociones = listaPromociones;
    }

}
