// Stand-in for Fabric, the crash-reporting service's entry point: it sends nothing and keeps nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
