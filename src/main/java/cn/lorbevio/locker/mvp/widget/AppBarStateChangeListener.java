package cn.lorbevio.locker.mvp.widget;

/**
 * The states an AppBarOffsetListener reports: fully open, fully collapsed, or in between.
 */
public class AppBarStateChangeListener {

    public enum State {
        EXPANDED,
        COLLAPSED,
        IDLE
    }
}
