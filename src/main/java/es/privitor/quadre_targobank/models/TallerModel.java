/*
 * Holds one workshop as read from the XML, with Spanish and Catalan versions of its name, address
 * and hours. The getters that take a Context pick a version when called, through the shared
 * enCatalan check. Distance is set afterwards and drives the natural order, and the marker links
 * the workshop to its pin on the map.
 */
package es.privitor.quadre_targobank.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

/**
 * A windscreen workshop read from the workshops XML. Name, address and hours follow the language
 * rule of DetalleModel. Workshops order by the distance that TalleresTask sets, nearest first.
 */
public class TallerModel implements Comparable<TallerModel> {

    /**
     * Boxed types here and for the coordinates, so a value missing from the XML can stay null
     * instead of becoming 0.
     */
    private Long id;
    private String tipoVisualizacion;
    private String nombreES;
    private String nombreCA;
    private String direccionES;
    private String direccionCA;
    private String telefono;
    private String cp;
    private String poblacion;
    private Double latitud;
    private Double longitud;
    /**
     * Hours with no language, shown when the entry has none in the chosen language.
     */
    private String horarios;
    private String horariosES;
    private String horariosCA;
    /**
     * Java default 0 until setDistancia runs, so unmeasured workshops sort first.
     */
    private float distancia;
    private Marker marker;

    /**
     * Shared by the name, address and hours getters. It reads the saved "IDIOMA" each time, falls
     * back to the device language, and is true only for the exact code "ca".
     */
    private static boolean enCatalan(Context cx) {
        SharedPreferences prefs = cx.getSharedPreferences("quadre", Context.MODE_PRIVATE);
        String currentLocale = prefs.getString("IDIOMA", null);
        if(currentLocale == null) {
            currentLocale = Locale.getDefault().getLanguage();
        }
        return currentLocale!=null && currentLocale.equals("ca");
    }

    public void setId(Long id) {this.id = id;}

    public void setTipoVisualizacion(String tipoVisualizacion) {this.tipoVisualizacion = tipoVisualizacion;}

    /**
     * No fallback between languages: in Catalan a workshop with only a Spanish name returns null.
     */
    public String getNombre(Context cx) {return enCatalan(cx) ? nombreCA : nombreES;}

    public void setNombreES(String nombreES) {this.nombreES = nombreES;}

    public void setNombreCA(String nombreCA) {this.nombreCA = nombreCA;}

    public String getDireccion(Context cx) {return enCatalan(cx) ? direccionCA : direccionES;}

    public void setDireccionES(String direccionES) {this.direccionES = direccionES;}

    public void setDireccionCA(String direccionCA) {this.direccionCA = direccionCA;}

    public String getTelefono() {return telefono;}

    public void setTelefono(String telefono) {this.telefono = telefono;}

    public String getCp() {return cp;}

    public void setCp(String cp) {this.cp = cp;}

    public String getPoblacion() {return poblacion;}

    public void setPoblacion(String poblacion) {this.poblacion = poblacion;}

    public Double getLatitud() {return latitud;}

    /**
     * A null coordinate is kept as null; callers that unbox it would fail.
     */
    public void setLatitud(Double latitud) {this.latitud = latitud;}

    public Double getLongitud() {return longitud;}

    public void setLongitud(Double longitud) {this.longitud = longitud;}

    public String getHorarios(Context cx) {
        // Hours get a fallback the name and address lack. In Catalan with horariosCA empty and
        // horarios "9-14", the empty string is skipped and "9-14" is returned.
        String enIdioma = enCatalan(cx) ? horariosCA : horariosES;
        return (enIdioma != null && !enIdioma.equals("")) ? enIdioma : horarios;
    }

    public void setHorarios(String horarios) {this.horarios = horarios;}

    public void setHorariosES(String horariosES) {this.horariosES = horariosES;}

    public void setHorariosCA(String horariosCA) {this.horariosCA = horariosCA;}

    public void setDistancia(float distancia) {this.distancia = distancia;}

    public Marker getMarker() {return marker;}

    public void setMarker(Marker marker) {this.marker = marker;}

    @Override
    public int compareTo(TallerModel otro) {
        // Same ordering as ResultadoModel: 0.3 sorts before 1.5, and NaN sorts after every number.
        return Float.compare(distancia, otro.distancia);
    }
}
