package cn.lorbevio.base.utils;

/**
 * Listener of a {@link ConfirmDialog}: override what you need.
 */
public abstract class DefaultConfirmListener {

    public void onConfirm() {
    }

    public void onCancel() {
    }
}
