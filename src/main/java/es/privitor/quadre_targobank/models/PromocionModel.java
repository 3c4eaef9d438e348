/*
 * Holds one promotion with a name, description, image link, web link and PDF link, each stored in
 * a Spanish and a Catalan variant. The setters fill each variant, and the five Context-taking
 * getters share one rule. They read "IDIOMA" from the private "quadre" preferences, fall back to
 * the device language when it is absent, and return the Catalan variant only for an exact "ca".
 * The chosen language therefore decides which image, page and document are used, not only which
 * text is shown.
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class PromocionModel {

    private String idPromocion;
    private String nombrePromocionES;
    private String nombrePromocionCA;
    private String descripcionPromocionES;
    private String descripcionPromocionCA;
    private String urlImagenES;
    private String urlImagenCA;
    private String urlWebES;
    private String urlWebCA;
    private String urlPdfES;
    private String urlPdfCA;

    public String getIdPromocion() {
        return idPromocion;
    }

    public void setIdPromocion(String idPromocion) {
        this.idPromocion = idPromocion;
    }

    public void setNombrePromocionES(String nombrePromocionES) {this.nombrePromocionES = nombrePromocionES;}

    /**
     * "IDIOMA" stored as "es" returns nombrePromocionES, and stored as "ca" returns
     * nombrePromocionCA. When it is not stored, a device set to Catalan also returns
     * nombrePromocionCA.
     */
    public String getNombrePromocion(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return nombrePromocionCA;
        else
            return nombrePromocionES;
    }

    public void setNombrePromocionCA(String nombrePromocionCA) {this.nombrePromocionCA = nombrePromocionCA;}

    public void setDescripcionPromocionES(String descripcionPromocionES) {this.descripcionPromocionES = descripcionPromocionES;}

    /**
     * If only the Spanish description was set, a Catalan reader gets null here, so callers must
     * handle a null result.
     */
    public String getDescripcionPromocion(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return descripcionPromocionCA;
        else
            return descripcionPromocionES;
    }

    public void setDescripcionPromocionCA(String descripcionPromocionCA) {this.descripcionPromocionCA = descripcionPromocionCA;}

    public void setUrlImagenES(String urlImagenES) {this.urlImagenES = urlImagenES;}

    /**
     * Each link getter resolves the language on its own call. A language change between two calls
     * can therefore pair a Catalan image with a Spanish web link.
     */
    public String getUrlImagen(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return urlImagenCA;
        else
            return urlImagenES;
    }

    public void setUrlImagenCA(String urlImagenCA) {this.urlImagenCA = urlImagenCA;}

    public void setUrlWebES(String urlWebES) {this.urlWebES = urlWebES;}

    /**
     * Returns the link exactly as set; nothing here checks that it is a valid URL.
     */
    public String getUrlWeb(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return urlWebCA;
        else
            return urlWebES;
    }

    public void setUrlWebCA(String urlWebCA) {this.urlWebCA = urlWebCA;}

    public void setUrlPdfES(String urlPdfES) {this.urlPdfES = urlPdfES;}

    /**
     * The PDF link follows the same rule. An empty Catalan link is returned as it is and does not
     * fall back to the Spanish one.
     */
    public String getUrlPdf(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return urlPdfCA;
        else
            return urlPdfES;
    }

    public void setUrlPdfCA(String urlPdfCA) {this.urlPdfCA = urlPdfCA;}
}
