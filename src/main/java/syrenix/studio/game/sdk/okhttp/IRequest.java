package syrenix.studio.game.sdk.okhttp;

/**
 * A request under way, handed to IHttpManager.Callback.onRequest.
 */
public interface IRequest {
    void cancel();
}
