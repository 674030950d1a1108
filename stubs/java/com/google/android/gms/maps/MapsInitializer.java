// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Maps SDK), written from this app's calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Starts the maps SDK. The stand-in needs no set-up and only reports the renderer back. */
public final class MapsInitializer {
    /** The map renderer to use. */
    public enum Renderer {
        LEGACY,
        LATEST
    }

    private MapsInitializer() {
    }

    /**
     * Posts callback.onMapsSdkInitialized(preferredRenderer, or LATEST when null) on the main looper
     * and returns 0 (success).
     */
    public static synchronized int initialize(Context context, Renderer preferredRenderer,
                                              OnMapsSdkInitializedCallback callback) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        final Renderer renderer = preferredRenderer != null ? preferredRenderer : Renderer.LATEST;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        }
        return 0;
    }
}
