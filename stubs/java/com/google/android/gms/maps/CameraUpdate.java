/*
 * Stand-in for the Google Maps SDK's CameraUpdate. The stand-in map is a list and has no camera.
 */
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
