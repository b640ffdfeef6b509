// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), which no registry serves in
// a version that fits the support library: keeps the map type, camera and circles it is given;
// nothing is rendered.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition;
    private final List<Circle> circles = new ArrayList<>();

    GoogleMap() {
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /** The camera set by the last moveCamera, or null before any. */
    public CameraPosition getCameraPosition() {
        // Google Maps' getCameraPosition always returns the current camera; this stub has none
        // until moveCamera.
        return cameraPosition;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Stand-in only: the circles added so far. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }
}
