// Stand-in for the unserved "Fast Android Networking" library, written from this app's calls.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

/** Entry point: picks the OkHttp client and starts request builders. */
public final class AndroidNetworking {

    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();
    private static volatile OkHttpClient client = DEFAULT_CLIENT;

    private AndroidNetworking() {
    }

    /** Later requests use the shared default client. */
    public static void initialize(Context context) {
        client = DEFAULT_CLIENT;
    }

    /** Later requests use the given client. */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient != null ? okHttpClient : DEFAULT_CLIENT;
    }

    /** A form-encoded POST. */
    public static ANRequest.PostBuilder post(String url) {
        return new ANRequest.PostBuilder(url, client);
    }

    /** A multipart/form-data POST. */
    public static ANRequest.UploadBuilder upload(String url) {
        return new ANRequest.UploadBuilder(url, client);
    }

    /** Cancels every running request with this tag; their callbacks are not delivered. */
    public static void forceCancel(Object tag) {
        ANRequest.cancelByTag(tag);
    }
}
