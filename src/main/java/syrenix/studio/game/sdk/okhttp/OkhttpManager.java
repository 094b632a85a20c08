/*
 * Sends asynchronous GET and POST requests on one shared OkHttp client. Each public method builds
 * an HttpUrl and, for POST, a form or JSON body. enqueue hands the callback a cancel handle and
 * starts the call, and each answer comes back as onResponse for a 2xx reply or as onError
 * otherwise. A URL that fails to parse is reported through onError straight away, on the caller's
 * thread.
 */
package syrenix.studio.game.sdk.okhttp;

import com.teltenor.game.sdk.base.JsonUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * IHttpManager on OkHttp. Proxy and trust come from the platform's defaults.
 */
public class OkhttpManager implements IHttpManager {
    /**
     * The single client is shared by all calls, so its connection pool and dispatcher threads are
     * reused.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public void asyncGet(String url, Map<String, String> params, Callback callback) {
        // HttpUrl.parse returns null for a malformed or non-http(s) URL. In that case the params
        // are skipped and enqueue reports the bad URL.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null && params != null) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
            httpUrl = builder.build();
        }
        enqueue(url, httpUrl, null, callback);
    }

    @Override
    public void asyncPost(String url, Map<String, String> params, boolean isForm, Callback callback) {
        // Both branches iterate params, so params must not be null for a POST.
        RequestBody body = isForm ? form(params)
                : RequestBody.create(JsonUtils.FormatJson(params), MediaType.get("application/json; charset=utf-8"));
        enqueue(url, HttpUrl.parse(url), body, callback);
    }

    /** params as a form body (application/x-www-form-urlencoded). */
    public static FormBody form(Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            form.add(e.getKey(), e.getValue());
        }
        return form.build();
    }

    /**
     * A null body sends a GET, any other a POST.
     */
    private void enqueue(String url, HttpUrl httpUrl, RequestBody body, final Callback callback) {
        // The bad-URL error comes before onRequest, so in this case the callback never receives a
        // request handle.
        if (httpUrl == null) {
            callback.onError("bad url: " + url);
            return;
        }
        Request.Builder request = new Request.Builder().url(httpUrl);
        if (body != null) {
            request.post(body);
        }
        final Call call = client.newCall(request.build());
        // IRequest has the single method cancel, so the method reference serves as the handle. It
        // is handed over before enqueue, so the caller can cancel the call at once.
        callback.onRequest(call::cancel);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // Network failures, and calls cancelled through the handle, arrive here and reach
                // the caller only as the exception's text.
                callback.onError(String.valueOf(e));
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                // The body is read fully and the response closed before branching, which releases
                // the connection. A non-2xx answer is reported as its code plus body, for example
                // "404 not found".
                String text = response.body().string();
                response.close();
                if (response.isSuccessful()) {
                    callback.onResponse(text);
                } else {
                    callback.onError(response.code() + " " + text);
                }
            }
        });
    }
}
