/*
 * Plain holder for one nearby place, with its coordinates and address kept as text and a map
 * marker attached once it is drawn. The phone is filled in later by a separate setter.
 */
package es.privitor.quadre_targobank.models;

import com.google.android.gms.maps.model.Marker;

/**
 * A pharmacy or petrol station near the user. The phone comes later, from the place's detail.
 */
public class FarmaciaModel {

    private String direccion;
    private String latitud;
    private String longitud;
    /**
     * Display name, shown as given; unlike ResultadoModel there is no per-language variant.
     */
    private String nombre;
    /**
     * Kept as text, with no parsing or checks here.
     */
    private String reference;
    private String telefono;
    /**
     * No answer carries an e-mail, so this stays null.
     */
    private String mail;
    /**
     * The Google Maps marker for this place, so a tapped marker can be matched to its data; null
     * until one is set.
     */
    private Marker marker;

    public String getDireccion() {return direccion;}

    public void setDireccion(String direccion) {this.direccion = direccion;}

    public String getLatitud() {return latitud;}

    public void setLatitud(String latitud) {this.latitud = latitud;}

    public String getLongitud() {return longitud;}

    public void setLongitud(String longitud) {this.longitud = longitud;}

    public String getNombre() {return nombre;}

    public void setNombre(String nombre) {this.nombre = nombre;}

    public String getReference() {return reference;}

    public void setReference(String reference) {this.reference = reference;}

    public String getTelefono() {return telefono;}

    public void setTelefono(String telefono) {this.telefono = telefono;}

    public String getMail() {return mail;}

    public Marker getMarker() {return marker;}

    public void setMarker(Marker marker) {this.marker = marker;}
}
