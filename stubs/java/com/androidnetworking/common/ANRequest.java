// Stand-in for the unserved "Fast Android Networking" library, written from this app's calls.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** A built request, run asynchronously (callbacks on the main thread) or synchronously. */
public class ANRequest {

    /** Requests started and not yet finished, so they can be cancelled by tag. */
    private static final Set<ANRequest> RUNNING = ConcurrentHashMap.newKeySet();

    private final OkHttpClient client;
    private final String url;
    private final RequestBody body;
    private final Object tag;
    private UploadProgressListener uploadProgressListener;
    private Call call;
    private volatile boolean cancelled;

    private ANRequest(OkHttpClient client, String url, RequestBody body, Object tag) {
        this.client = client;
        this.url = url;
        this.body = body;
        this.tag = tag;
    }

    /** Builds a POST whose body parameters are sent form-encoded. */
    public static class PostBuilder {
        private final String url;
        private final OkHttpClient client;
        private final FormBody.Builder form = new FormBody.Builder();
        private Object tag;

        public PostBuilder(String url, OkHttpClient client) {
            this.url = url;
            this.client = client;
        }

        /** A null value leaves the parameter out. */
        public PostBuilder addBodyParameter(String key, String value) {
            if (key != null && value != null) {
                form.add(key, value);
            }
            return this;
        }

        public PostBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored in this stub, unlike Fast Android Networking, which stores it on
         * the request and uses it to order requests in its executor.
         */
        public PostBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(client, url, form.build(), tag);
        }
    }

    /** Builds a multipart/form-data POST of parameters and files, in the order added. */
    public static class UploadBuilder {
        private static final MediaType DEFAULT_FILE_TYPE = MediaType.parse("application/octet-stream");

        private final String url;
        private final OkHttpClient client;
        private final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        private boolean empty = true;

        public UploadBuilder(String url, OkHttpClient client) {
            this.url = url;
            this.client = client;
        }

        /** A null value leaves the parameter out. */
        public UploadBuilder addMultipartParameter(String key, String value) {
            if (key != null && value != null) {
                multipart.addFormDataPart(key, value);
                empty = false;
            }
            return this;
        }

        /** A null file leaves the part out; the content type is guessed from the file name. */
        public UploadBuilder addMultipartFile(String key, File file) {
            if (key != null && file != null) {
                String guessed = URLConnection.guessContentTypeFromName(file.getName());
                MediaType type = guessed != null ? MediaType.parse(guessed) : null;
                multipart.addFormDataPart(key, file.getName(),
                        RequestBody.create(type != null ? type : DEFAULT_FILE_TYPE, file));
                empty = false;
            }
            return this;
        }

        /**
         * As with PostBuilder, the priority is dropped here, whereas the library keeps it and uses
         * it when scheduling the upload.
         */
        public UploadBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            // MultipartBody needs at least one part.
            RequestBody requestBody = empty ? new FormBody.Builder().build() : multipart.build();
            return new ANRequest(client, url, requestBody, null);
        }
    }

    public ANRequest setUploadProgressListener(UploadProgressListener listener) {
        this.uploadProgressListener = listener;
        return this;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        enqueue(JSONObject::new, new Delivery<JSONObject>() {
            @Override
            public void onResponse(JSONObject result) {
                listener.onResponse(result);
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        enqueue(JSONArray::new, new Delivery<JSONArray>() {
            @Override
            public void onResponse(JSONArray result) {
                listener.onResponse(result);
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }

    /** Runs the request on the calling thread, which must not be the main thread. */
    public ANResponse<JSONObject> executeForJSONObject() {
        Call current;
        try {
            current = start();
        } catch (IllegalArgumentException e) {
            // For example a malformed URL.
            return new ANResponse<>(null, connectionError(e));
        }
        try {
            if (current == null) {
                return new ANResponse<>(null, cancelledError(null));
            }
            try (Response response = current.execute()) {
                return read(response, JSONObject::new);
            } catch (IOException e) {
                return new ANResponse<>(null, cancelled ? cancelledError(e) : connectionError(e));
            }
        } finally {
            RUNNING.remove(this);
        }
    }

    /** Cancels the running requests whose tag equals the given one. */
    public static void cancelByTag(Object tag) {
        if (tag == null) {
            return;
        }
        for (ANRequest request : RUNNING) {
            if (tag.equals(request.tag)) {
                request.cancel();
            }
        }
    }

    private synchronized void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    /** Creates the OkHttp call and registers it; null if already cancelled. */
    private synchronized Call start() {
        if (cancelled) {
            return null;
        }
        RequestBody sent = uploadProgressListener != null
                ? new ProgressBody(body, uploadProgressListener) : body;
        Request request = new Request.Builder().url(url).tag(tag).post(sent).build();
        call = client.newCall(request);
        RUNNING.add(this);
        return call;
    }

    private interface Parser<T> {
        T parse(String text) throws JSONException;
    }

    private interface Delivery<T> {
        void onResponse(T result);

        void onError(ANError error);
    }

    private <T> void enqueue(Parser<T> parser, Delivery<T> delivery) {
        Call current;
        try {
            current = start();
        } catch (IllegalArgumentException e) {
            // For example a malformed URL.
            deliver(() -> delivery.onError(connectionError(e)));
            return;
        }
        if (current == null) {
            return;
        }
        current.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RUNNING.remove(ANRequest.this);
                deliver(() -> delivery.onError(connectionError(e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                ANResponse<T> result;
                try (Response closing = response) {
                    result = read(closing, parser);
                }
                RUNNING.remove(ANRequest.this);
                deliver(() -> {
                    if (result.isSuccess()) {
                        delivery.onResponse(result.getResult());
                    } else {
                        delivery.onError(result.getError());
                    }
                });
            }
        });
    }

    /** Posts to the main thread, dropping the callback if the request was cancelled meanwhile. */
    private void deliver(Runnable callback) {
        MainThread.HANDLER.post(() -> {
            if (!cancelled) {
                callback.run();
            }
        });
    }

    private static <T> ANResponse<T> read(Response response, Parser<T> parser) {
        String text;
        try {
            ResponseBody responseBody = response.body();
            text = responseBody != null ? responseBody.string() : "";
        } catch (IOException e) {
            return new ANResponse<>(null, connectionError(e));
        }
        int code = response.code();
        if (code >= 400) {
            return new ANResponse<>(null, new ANError("HTTP " + code + " " + response.message(),
                    code, text, "responseFromServerError", null));
        }
        try {
            return new ANResponse<>(parser.parse(text), null);
        } catch (JSONException e) {
            return new ANResponse<>(null, new ANError(e.getMessage(), code, text, "parseError", e));
        }
    }

    private static ANError connectionError(Exception e) {
        return new ANError(String.valueOf(e), 0, null, "connectionError", e);
    }

    private static ANError cancelledError(Exception e) {
        return new ANError("Request cancelled", 0, null, "requestCancelledError", e);
    }

    /** Created on first use so plain JVM code that never calls back does not need a main looper. */
    private static final class MainThread {
        static final Handler HANDLER = new Handler(Looper.getMainLooper());
    }

    /** Wraps a body and reports written bytes, posting only when the whole percentage changes. */
    private final class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final UploadProgressListener listener;

        ProgressBody(RequestBody delegate, UploadProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                private long lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    long percent = total > 0 ? written * 100 / total : written;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        long sent = written;
                        deliver(() -> listener.onProgress(sent, total));
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
