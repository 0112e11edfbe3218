package cn.lorbevio.locker.newble.manager;

import android.widget.TextView;

/**
 * Caches the text views of one inflated row so getView can rebind without looking them up again.
 */
class ViewHolder {
	 TextView name;
	 TextView number;
	 TextView start_time;
	 TextView end_time;
	 final PwdPeriodListAdaper adapter;

        ViewHolder(PwdPeriodListAdaper adapter) {
            this.adapter = adapter;
        }
}
