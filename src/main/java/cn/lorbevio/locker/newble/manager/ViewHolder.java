package cn.lorbevio.locker.newble.manager;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the three row views, stored as the row's tag, so a recycled row skips findViewById.
 */
class ViewHolder {
    ImageView child_image;
    TextView name;
    TextView number;
    final AuthMemberListAdapter adapter;

    ViewHolder(AuthMemberListAdapter author) {
        adapter = author;
    }
}
