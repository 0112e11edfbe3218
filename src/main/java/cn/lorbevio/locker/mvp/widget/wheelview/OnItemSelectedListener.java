/*
 * A callback with the index a wheel moved to.
 */
package cn.lorbevio.locker.mvp.widget.wheelview;

public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
