/*
 * Stand-in for the Google Maps SDK's SupportMapFragment (the SDK needs Google Play services on a
 * device). Its view is a plain list: one button per visible marker, labelled with the marker's
 * title, and under it the info window of the selected marker, made by the map's
 * InfoWindowAdapter. Tapping a button taps that marker; tapping the info window taps the window.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

/**
 * The first getMapAsync call creates the GoogleMap, and later calls reuse it. Each call posts
 * onMapReady to the main looper with that map. Every marker or traffic change makes the map run
 * dibujar, which rebuilds the list. Between onDestroyView and the next onCreateView, lista is
 * null, so dibujar does nothing.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mapa;
    private LinearLayout lista;

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mapa == null) {
            mapa = new GoogleMap(new Runnable() {
                @Override
                public void run() {
                    dibujar();
                }
            });
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mapa);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        lista = new LinearLayout(inflater.getContext());
        lista.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(lista);
        dibujar();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lista = null;
    }

    private void dibujar() {
        if (lista == null || mapa == null) {
            return;
        }
        lista.removeAllViews();
        if (mapa.isTrafficEnabled()) {
            TextView trafico = new TextView(lista.getContext());
            trafico.setText("Traffic");
            lista.addView(trafico);
        }
        Marker seleccionado = null;
        for (final Marker marker : mapa.markers) {
            if (!marker.isVisible()) {
                continue;
            }
            Button boton = new Button(lista.getContext());
            boton.setText(marker.getTitle() != null ? marker.getTitle() : "Marker");
            boton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapa.pulsarMarcador(marker);
                }
            });
            lista.addView(boton);
            if (marker.isInfoWindowShown()) {
                seleccionado = marker;
            }
        }
        if (seleccionado != null) {
            lista.addView(infoWindow(seleccionado));
        }
    }

    private View infoWindow(final Marker marker) {
        View ventana = null;
        if (mapa.infoWindowAdapter != null) {
            ventana = mapa.infoWindowAdapter.getInfoWindow(marker);
            if (ventana == null) {
                ventana = mapa.infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (ventana == null) {
            TextView titulo = new TextView(lista.getContext());
            titulo.setText(marker.getTitle());
            ventana = titulo;
        }
        if (ventana.getParent() != null) {
            ((ViewGroup) ventana.getParent()).removeView(ventana);
        }
        ventana.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapa.pulsarInfoWindow(marker);
            }
        });
        return ventana;
    }
}
