/*
 * Receives the new and old scroll positions, in the same argument order as View's onScrollChanged.
 */
package cn.lorbevio.locker.interfaces;

public interface OnScrollListener {

    void onScrollChanged(int l, int t, int oldl, int oldt);
}
