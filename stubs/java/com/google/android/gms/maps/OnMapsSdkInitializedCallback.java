// Stand-in for com.google.android.gms.maps.OnMapsSdkInitializedCallback (Google Maps SDK), written from this app's calls.
package com.google.android.gms.maps;

/** Told which renderer MapsInitializer.initialize settled on. */
public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
