package com.ixlalor.certeurope.certsigncenter.engine.signature.timestamp.infocert.okhttp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Gives one shared {@link OkHttpClient} per timeout (in milliseconds, like the engine's other timeouts), so that the InfoCert calls share their connection
 * pool.
 */
public class OkHttpClientFactory {

    private static final Map<Long, OkHttpClient> CLIENTS = new ConcurrentHashMap<>();

    private OkHttpClientFactory() {
    }

    public static OkHttpClient getInstance(long timeout) {
        return CLIENTS.computeIfAbsent(timeout, t -> new OkHttpClient.Builder()
                .connectTimeout(t, TimeUnit.MILLISECONDS)
                .readTimeout(t, TimeUnit.MILLISECONDS)
                .writeTimeout(t, TimeUnit.MILLISECONDS)
                .build());
    }
}
