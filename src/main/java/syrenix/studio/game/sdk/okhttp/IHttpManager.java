package syrenix.studio.game.sdk.okhttp;

import java.util.Map;

/**
 * Asynchronous HTTP calls; the answer comes back through Callback on the HTTP thread.
 */
public interface IHttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callback);

    /**
     * isForm true posts the params as a form, false as a JSON object.
     */
    void asyncPost(String url, Map<String, String> params, boolean isForm, Callback callback);

    interface Callback {
        /** The request is under way. */
        void onRequest(IRequest request);

        /** The body of a 2xx answer. */
        void onResponse(String body);

        /** A failed connection or an answer other than 2xx. */
        void onError(String error);
    }
}
