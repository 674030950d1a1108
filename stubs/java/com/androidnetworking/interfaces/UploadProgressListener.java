// Stand-in for the unserved "Fast Android Networking" library, written from this app's calls.
package com.androidnetworking.interfaces;

/** Told on the main thread how many request body bytes have been sent so far. */
public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
