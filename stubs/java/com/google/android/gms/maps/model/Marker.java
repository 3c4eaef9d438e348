/*
 * Stand-in for the Google Maps SDK's Marker. A marker is equal only to itself. Every change is
 * reported to the map that made it, which redraws its list of markers.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final Runnable alCambiar;
    private boolean visible = true;
    private boolean infoWindowShown;
    private boolean removed;

    /**
     * Made by GoogleMap.addMarker; alCambiar tells the map to redraw.
     */
    public Marker(MarkerOptions options, Runnable alCambiar) {
        this.position = options.position;
        this.title = options.title;
        this.alCambiar = alCambiar;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible && !removed;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        alCambiar.run();
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        alCambiar.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        alCambiar.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown && isVisible();
    }

    public void remove() {
        removed = true;
        alCambiar.run();
    }
}
