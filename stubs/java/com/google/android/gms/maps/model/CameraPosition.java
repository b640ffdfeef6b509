// Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model), which no registry
// serves in a version that fits the support library: where a GoogleMap's camera points.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    /**
     * Only target and zoom are kept; Google Maps' CameraPosition also carries tilt and bearing.
     */
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
