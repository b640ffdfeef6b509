// Stand-in for Google Maps' Circle (com.google.android.gms.maps.model), which no registry serves
// in a version that fits the support library: a circle added to a GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {

    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public float getStrokeWidth() {
        return options.strokeWidth;
    }
}
