package com.teltenor.game.sdk.net;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import syrenix.studio.game.sdk.okhttp.OkhttpManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP for worker threads: VersionController's version file.
 */
public class NetworkManager {
    private final OkHttpClient client = new OkHttpClient();

    public NetworkManager(Context context) {
    }

    /**
     * GETs url, or POSTs params as a form when there are any, and returns the body of a 2xx
     * answer. Anything else throws.
     */
    public String SendAndWaitResponse(Map<String, String> params, String url) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (params != null) {
            request.post(OkhttpManager.form(params));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return response.body().string();
        }
    }
}
