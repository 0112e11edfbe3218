package cn.lorbevio.locker.old.utils;

import android.content.Context;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * The texts the old lists show while they are pulled and refreshed.
 */
public class PullToRefreshUtils {

    public static void setTextLoadingStyle(Context context, PullToRefreshBase<?> refreshView) {
        ILoadingLayout loadingLayout = refreshView.getLoadingLayoutProxy();
        loadingLayout.setPullLabel("下拉刷新");
        loadingLayout.setReleaseLabel("松开刷新");
        loadingLayout.setRefreshingLabel("正在刷新...");
    }
}
