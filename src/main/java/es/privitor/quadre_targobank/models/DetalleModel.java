/*
 * Holds the full detail record of one result: contact and location data, HTML information, opening
 * hours, a logo reference and a list of DetalleElementoModel items. Fields that do not depend on
 * language are plain strings with direct getters and setters. Texts that do (name, information
 * title and body, element-list title, and hours) are stored in Spanish and Catalan. Their getters
 * read "IDIOMA" from the "quadre" preferences on every call, fall back to the device language, and
 * return the Catalan text only for "ca".
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DetalleModel {

    private String idResultado;
    private String nombreResultado_es;
    private String nombreResultado_ca;
    /**
     * Held as a free string; this class does not check it against any set of values.
     */
    private String tipoVisualizacion;
    private String direccion;
    private String tlf;
    private String cp;
    /**
     * Latitude and longitude are stored as text. A caller needing numbers must parse them itself,
     * for example with Double.parseDouble, and handle a null or non-numeric value.
     */
    private String latitud;
    private String longitud;
    private String email;
    private String citaPrevia;
    private String tituloInformacionEnHTML_es;
    private String tituloInformacionEnHTML_ca;
    private String contenidoInformacionHTML_es;
    private String contenidoInformacionHTML_ca;
    private String tituloInfoListadoElementos_es;
    private String tituloInfoListadoElementos_ca;
    private String horarios_es;
    private String horarios_ca;
    private String logoCentro;
    private String poblacion;

    /**
     * Defaults to an empty list, so getElementos is non-null until setElementos receives null. The
     * list is shared by reference with whoever set or fetched it.
     */
    private List<DetalleElementoModel> elementos = new ArrayList<>();

    public String getIdResultado() {
        return idResultado;
    }

    /**
     * Each call reads the preferences again. After the stored language changes from "es" to "ca",
     * the next call returns nombreResultado_ca without reloading this object.
     */
    public String getNombreResultado(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        // Every localised read costs one SharedPreferences lookup, and the Context must be
        // non-null or getSharedPreferences throws a NullPointerException.
        if(currentLocale!=null && currentLocale.equals("ca"))
            return nombreResultado_ca;
        else
            return nombreResultado_es;
    }

    public void setIdResultado(String idResultado) {this.idResultado = idResultado;}

    public void setNombreResultado_ca(String nombreResultado_ca) {this.nombreResultado_ca = nombreResultado_ca;}

    public void setNombreResultado_es(String nombreResultado_es) {this.nombreResultado_es = nombreResultado_es;}

    public String getTipoVisualizacion() {return tipoVisualizacion;}

    public void setTipoVisualizacion(String tipoVisualizacion) {this.tipoVisualizacion = tipoVisualizacion;}

    public String getDireccion() {return direccion;}

    public void setDireccion(String direccion) {this.direccion = direccion;}

    public String getTlf() {return tlf;}

    public void setTlf(String tlf) {this.tlf = tlf;}

    public String getCp() {return cp;}

    public void setCp(String cp) {this.cp = cp;}

    public String getLatitud() {return latitud;}

    public void setLatitud(String latitud) {this.latitud = latitud;}

    public String getLongitud() {return longitud;}

    public void setLongitud(String longitud) {this.longitud = longitud;}

    public String getEmail() {return email;}

    public void setEmail(String email) {this.email = email;}

    public String getCitaPrevia() {return citaPrevia;}

    public void setCitaPrevia(String citaPrevia) {this.citaPrevia = citaPrevia;}

    /**
     * The title and the content are chosen independently. If only one of them has a Catalan value
     * set, a Catalan reader gets null for the other.
     */
    public String getTituloInformacionEnHTML(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return tituloInformacionEnHTML_ca;
        else
            return tituloInformacionEnHTML_es;
    }

    public void setTituloInformacionEnHTML_es(String tituloInformacionEnHTML_es) {this.tituloInformacionEnHTML_es = tituloInformacionEnHTML_es;}

    public void setTituloInformacionEnHTML_ca(String tituloInformacionEnHTML_ca) {this.tituloInformacionEnHTML_ca = tituloInformacionEnHTML_ca;}

    public void setContenidoInformacionHTML_es(String contenidoInformacionHTML_es) {this.contenidoInformacionHTML_es = contenidoInformacionHTML_es;}

    /**
     * Returns the HTML source string unchanged; rendering it is up to the caller.
     */
    public String getContenidoInformacionHTML(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return contenidoInformacionHTML_ca;
        else
            return contenidoInformacionHTML_es;
    }

    public void setContenidoInformacionHTML_ca(String contenidoInformacionHTML_ca) {
        this.contenidoInformacionHTML_ca = contenidoInformacionHTML_ca;
    }

    public List<DetalleElementoModel> getElementos() {
        return elementos;
    }

    public void setElementos(List<DetalleElementoModel> elementos) {
        this.elementos = elementos;
    }
    
    public void setTituloInfoListadoElementos_es(String tituloInfoListadoElementos_es) {this.tituloInfoListadoElementos_es = tituloInfoListadoElementos_es;}
    
    public void setTituloInfoListadoElementos_ca(String tituloInfoListadoElementos_ca) {this.tituloInfoListadoElementos_ca = tituloInfoListadoElementos_ca;}

    /**
     * Uses the same lookup as the other text getters. An unset "IDIOMA" with a device language of
     * "fr" gives "fr", which is not "ca", so the Spanish title is returned.
     */
    public String getTituloInfoListadoElementos(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return tituloInfoListadoElementos_ca;
        else
            return tituloInfoListadoElementos_es;
    }

    /**
     * The opening hours follow the same rule; a stored value of "CA" in capitals does not match
     * and yields the Spanish hours.
     */
    public String getHorarios(Context cx) {
        //cargar las preferencia
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            Locale locale = Locale.getDefault();
            currentLocale = locale.getLanguage();
        }

        if(currentLocale!=null && currentLocale.equals("ca"))
            return horarios_ca;
        else
            return horarios_es;
    }

    public void setHorarios_es(String horarios_es) {this.horarios_es = horarios_es;}

    public void setHorarios_ca(String horarios_ca) {this.horarios_ca = horarios_ca;}

    /**
     * Returned as stored; this class does not load or check the logo.
     */
    public String getLogoCentro() {return logoCentro;}

    public void setLogoCentro(String logoCentro) {this.logoCentro = logoCentro;}

    public String getPoblacion() {return poblacion;}

    public void setPoblacion(String poblacion) {this.poblacion = poblacion;}
}
