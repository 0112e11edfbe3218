package cn.lorbevio.locker.old.widget.WheelViewWidget;

/**
 * Told when the current item of an old wheel changes; a WheelHomeView reports through its own
 * overload.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);

    void onChanged(WheelHomeView wheel, int oldValue, int newValue);
}
