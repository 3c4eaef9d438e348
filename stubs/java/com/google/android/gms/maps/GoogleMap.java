/*
 * Stand-in for the Google Maps SDK's GoogleMap (the SDK needs Google Play services on a device).
 * It keeps the markers and listeners that the app gives it; SupportMapFragment shows them as a
 * list. Callbacks run on the main looper, as the SDK's do.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean trafficEnabled;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable redibujar;
    private boolean redibujoPendiente;

    GoogleMap(Runnable redibujar) {
        this.redibujar = redibujar;
    }

    /**
     * Asks for one redraw of the fragment's list on the main looper, however many changes come
     * before it.
     */
    private void cambio() {
        if (!redibujoPendiente) {
            redibujoPendiente = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    redibujoPendiente = false;
                    redibujar.run();
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, new Runnable() {
            @Override
            public void run() {
                cambio();
            }
        });
        markers.add(marker);
        cambio();
        return marker;
    }

    public void clear() {
        markers.clear();
        cambio();
    }

    /**
     * The list has no camera to move.
     */
    public void animateCamera(CameraUpdate update) {
    }

    /**
     * The stand-in has no location layer of its own, so it knows no position.
     */
    public Location getMyLocation() {
        return null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        cambio();
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The map is drawn at once, so the callback runs once, on the main looper, unless another
     * callback (or null) replaces it first.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onMapLoadedCallback == callback) {
                        onMapLoadedCallback = null;
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    /**
     * A tap on a marker: the listener first; unless it consumes the tap, the marker's info window
     * opens in place of any other.
     */
    void pulsarMarcador(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        for (Marker otro : markers) {
            if (otro != marker && otro.isInfoWindowShown()) {
                otro.hideInfoWindow();
            }
        }
        marker.showInfoWindow();
    }

    void pulsarInfoWindow(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
