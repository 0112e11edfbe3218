/*
 * Swaps the loading drawable of a pull-to-refresh view's loading layouts for the app's small
 * progress drawable, read through the given context's resources.
 */
package cn.lorbevio.locker.inputs;

import android.content.Context;

import cn.lorbevio.locker.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Gives a pull-to-refresh view the app's loading spinner.
 */
public class PullRefreshHelper {

    public static void setup(Context context, PullToRefreshBase<?> refreshView) {
        refreshView.getLoadingLayoutProxy().setLoadingDrawable(context.getResources().getDrawable(R.drawable.goplus_progress_small));
    }
}
