// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: starting it with its
// kits does nothing; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    /**
     * Each call builds a new instance, where Fabric keeps and returns one singleton.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
