package syrenix.studio.game.sdk.action;

public class CFAction {
    /**
     * A callback without arguments, e.g. the confirm button of SdkRoot.ShowDialogWithConfirm.
     */
    public interface action {
        void invoke();
    }
}
