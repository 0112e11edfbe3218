/*
 * Shows the lock-record layout, inflated once and cached across view recreation, under a title
 * from a string resource; init has no body, so only the layout's static content appears.
 */
package cn.lorbevio.locker.locker;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.locker.R;

public class KeyRecordFragment extends BaseFragment {

    private View mRootView = null;
    private BaseActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a BaseActivity; any other host throws
        // ClassCastException here.
        mActivity = (BaseActivity) activity;
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.key_distribution_Bedroom_lock);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Later calls return the cached view and skip init.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.activity_lock_record, null);
            init();
        }
        return mRootView;
    }


    public void init() {
    }


}
