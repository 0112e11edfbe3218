// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, not on Maven Central): RefreshHeader, the view shown above the content while pulling and refreshing.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

public interface RefreshHeader {

    View getView();

    /** Called when the layout starts (true) or ends (false) a refresh, and while pulling with refreshing false. */
    void onStateChanged(boolean refreshing, boolean releaseToRefresh);
}
