/*
 * Stand-in for the Google Maps SDK's LatLngBounds: the smallest box holding the included points.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {

        private double sur = Double.POSITIVE_INFINITY;
        private double norte = Double.NEGATIVE_INFINITY;
        private double oeste = Double.POSITIVE_INFINITY;
        private double este = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng punto) {
            sur = Math.min(sur, punto.latitude);
            norte = Math.max(norte, punto.latitude);
            // Longitude uses plain min and max, so the box never crosses the 180th meridian,
            // unlike the SDK, which widens toward whichever side gives the narrower span.
            oeste = Math.min(oeste, punto.longitude);
            este = Math.max(este, punto.longitude);
            return this;
        }

        /**
         * Throws IllegalStateException when no point was included, as the SDK does.
         */
        public LatLngBounds build() {
            if (sur > norte) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(sur, oeste), new LatLng(norte, este));
        }
    }
}
