// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), which no registry
// serves in a version that fits the support library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
