/*
 * Maps AppBarLayout offsets to three states and tells the subclass through onStateChanged only
 * when the state changes, comparing against currentState, which is updated after every offset.
 */
package cn.lorbevio.locker.mvp.widget;

import android.support.design.widget.AppBarLayout;

/**
 * AppBar滚动监听
 */

public abstract class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Starts as IDLE, so a first offset part-way through the scroll range reports nothing.
     */
    private AppBarStateChangeListener.State currentState = AppBarStateChangeListener.State.IDLE;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        AppBarStateChangeListener.State state;
        if(i == 0){
            state = AppBarStateChangeListener.State.EXPANDED;
            if (currentState != state) {
                onStateChanged(appBarLayout, state);
            }
        }else if(Math.abs(i)>= appBarLayout.getTotalScrollRange()){
            // With a total scroll range of 300, offsets of -300 or beyond land here, while -150
            // falls through to IDLE.
            state = AppBarStateChangeListener.State.COLLAPSED;
            if (currentState != state) {
                onStateChanged(appBarLayout, state);
            }
        }else {
            state = AppBarStateChangeListener.State.IDLE;
            if (currentState != state) {
                onStateChanged(appBarLayout, state);
            }
        }

        currentState = state;
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, AppBarStateChangeListener.State state);

}
