package cn.lorbevio.base.utils.dialog;

/**
 * Holds the message dialog button callback under the name some callers use; see
 * {@link DialogOptions.DialogButtonCallback}.
 */
public class DialogHelper {

    public abstract static class DialogButtonCallback extends DialogOptions.DialogButtonCallback {
    }
}
