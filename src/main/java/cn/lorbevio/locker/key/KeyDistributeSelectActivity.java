/*
 * Lets the user pick a key to share: onCreate sets the title and layout, then initViews binds a
 * KeyListAdapter and a KeyItemClickListener, both built with this activity, to the key list.
 */
package cn.lorbevio.locker.key;

import android.os.Bundle;
import android.widget.ListView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;

public class KeyDistributeSelectActivity extends BaseActivity {

    private ListView       keyListView;
    KeyListAdapter adapter = new KeyListAdapter(this);

    public void initViews() {
        keyListView = (ListView) this.findViewById(R.id.key_list);
        keyListView.setAdapter(adapter);
        keyListView.setOnItemClickListener(new KeyItemClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.key_distribute_activity_title);
        // Must come before initViews, since findViewById finds the list only once the layout is
        // set.
        setContentView(R.layout.activity_distribution_key);
        initViews();
    }
}
