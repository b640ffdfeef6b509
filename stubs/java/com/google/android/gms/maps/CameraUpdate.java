// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which no registry serves
// in a version that fits the support library: a camera move for GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
