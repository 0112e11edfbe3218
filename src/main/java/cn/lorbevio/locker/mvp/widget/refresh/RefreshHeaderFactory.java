/*
 * Builds the classic SmartRefreshLayout header with its default settings.
 */
package cn.lorbevio.locker.mvp.widget.refresh;

import android.content.Context;

import com.scwang.smartrefresh.layout.header.ClassicsHeader;

/**
 * The pull-to-refresh header the lists share.
 */
public class RefreshHeaderFactory {

    public static ClassicsHeader createHeader(Context context) {
        return new ClassicsHeader(context);
    }
}
