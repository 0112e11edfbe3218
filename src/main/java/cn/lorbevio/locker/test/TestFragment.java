/*
 * Test screen that lists keys through a KeyAdapter set to test mode. Tapping a row opens
 * TestCmdActivity with that key's ID. The root view is inflated once and kept in a field, so a
 * recreated fragment view returns the same views and listeners, and init does not run again. The
 * options menu adds a log entry that opens TestUnlockHistoryActivity.
 */
package cn.lorbevio.locker.test;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.base.utils.ViewUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.key.KeyAdapter;

public class TestFragment extends BaseFragment{

    private SwipeRefreshLayout mRefreshLayout;

    private KeyAdapter mKeyAdapter = new KeyAdapter();

    private View mSearch;

    private View mRootView;

    private ListView mList;

    @Override
    public String getFragmentTitle() {
        return "测试页面";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            // Inflated with a null parent, so layout parameters from container are not applied to
            // the layout's root.
            mRootView = inflater.inflate(R.layout.fragment_keys, null);

            init();
        }

        return mRootView;
    }

    private void init(){
        mSearch = mRootView.findViewById(R.id.search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(getString(R.string.new_feature_hint));
            }
        });
        ViewUtils.applyRippleEffect(mSearch, getResources().getColor(R.color.grey));
        // The search view gets its click handler and ripple but is then hidden, so the hint dialog
        // cannot open while it stays GONE.
        mSearch.setVisibility(View.GONE);

        mList = (ListView)mRootView.findViewById(R.id.list);
        mList.setAdapter(mKeyAdapter);
        mKeyAdapter.setTestMode(true);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Key key = mKeyAdapter.getItem(position);
                Bundle bundle = new Bundle();
                bundle.putString("TestCmdActivity.PARAM_KEY_ID", key.getKeyId());
                PlatformUtils.startActivity(getActivity(), TestCmdActivity.class, bundle);
            }
        });

        postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 50);

        mRefreshLayout =(SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_widget);
        // Disabled so the swipe gesture never triggers a refresh on this screen.
        mRefreshLayout.setEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.test_ble_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.log: {
                PlatformUtils.startActivity(getActivity(), TestUnlockHistoryActivity.class);
                break;
            }

        }
        // Returns true for every item, so even menu items not handled by the switch are reported
        // as consumed.
        return true;
    }
}
