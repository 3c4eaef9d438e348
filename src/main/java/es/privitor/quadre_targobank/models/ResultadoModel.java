/*
 * Holds one search result as server text, plus a computed distance and its map marker. Names come
 * in Spanish and Catalan and are chosen when read, from the saved language or the device's. The
 * distance field exists only for sorting, so Collections.sort on a list of results gives nearest
 * first.
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

/**
 * One provider of a search. The name follows the language rule of DetalleModel. Results order by
 * the distance that BuscarTask sets, nearest first.
 */
public class ResultadoModel implements Comparable<ResultadoModel> {

    private String idResultado;
    private String nombreResultado_es;
    private String nombreResultado_ca;
    private String tipoVisualizacion;
    private String direccion;
    private String tlf;
    /**
     * The server's text, "P" for the own centres.
     */
    private String esCentro;
    private String cp;
    private String poblacion;
    private String latitud;
    private String longitud;
    private String eMail;
    private String citaPrevia;
    /**
     * Java default 0 until setDistancia runs, so results never given a distance sort ahead of
     * measured ones.
     */
    private float distancia;
    private Marker marker;

    public String getIdResultado() {return idResultado;}

    public void setIdResultado(String idResultado) {this.idResultado = idResultado;}

    public String getNombreResultado(Context cx) {
        // The language is read on every call, so switching language changes the name without
        // rebuilding the result.
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            currentLocale = Locale.getDefault().getLanguage();
        }

        // Only the exact code "ca" selects Catalan; for example "en", "es" or "CA" all get the
        // Spanish name. Neither name falls back to the other when it is null.
        if(currentLocale!=null && currentLocale.equals("ca"))
            return nombreResultado_ca;
        else
            return nombreResultado_es;
    }

    public void setNombreResultado_es(String nombreResultado_es) {this.nombreResultado_es = nombreResultado_es;}

    public void setNombreResultado_ca(String nombreResultado_ca) {this.nombreResultado_ca = nombreResultado_ca;}

    public void setTipoVisualizacion(String tipoVisualizacion) {this.tipoVisualizacion = tipoVisualizacion;}

    public String getDireccion() {return direccion;}

    public void setDireccion(String direccion) {this.direccion = direccion;}

    public String getTlf() {return tlf;}

    public void setTlf(String tlf) {this.tlf = tlf;}

    public String getEsCentro() {return esCentro;}

    public void setEsCentro(String esCentro) {this.esCentro = esCentro;}

    public String getCp() {return cp;}

    public void setCp(String cp) {this.cp = cp;}

    public String getPoblacion() {return poblacion;}

    public void setPoblacion(String poblacion) {this.poblacion = poblacion;}

    /**
     * Coordinates stay as the server's text; converting them to numbers is left to the caller.
     */
    public String getLatitud() {return latitud;}

    public void setLatitud(String latitud) {this.latitud = latitud;}

    public String getLongitud() {return longitud;}

    public void setLongitud(String longitud) {this.longitud = longitud;}

    public String geteMail() {return eMail;}

    public void seteMail(String eMail) {this.eMail = eMail;}

    public void setCitaPrevia(String citaPrevia) {this.citaPrevia = citaPrevia;}

    public void setDistancia(float distancia) {this.distancia = distancia;}

    public Marker getMarker() {return marker;}

    public void setMarker(Marker marker) {this.marker = marker;}

    @Override
    public int compareTo(ResultadoModel otro) {
        // Float.compare gives a negative value when this distance is smaller; for 0.3 against 1.5
        // the result is negative, so 0.3 sorts first. A NaN distance sorts after every number.
        return Float.compare(distancia, otro.distancia);
    }
}
