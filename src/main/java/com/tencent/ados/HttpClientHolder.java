/*
 * Keeps one OkHttpClient in an enum singleton and runs requests through it synchronously.
 */
package com.tencent.ados;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one OkHttpClient that every download shares.
 */
public enum HttpClientHolder {
    INSTANCE;

    private final OkHttpClient client = new OkHttpClient();

    public Response execute(Request request) throws IOException {
        // Blocks the calling thread until the response arrives; the caller owns the Response and
        // must close it.
        return client.newCall(request).execute();
    }
}
