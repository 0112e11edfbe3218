/*
 * Lists an F1s lock's fingerprints by name in single-line rows, and a tapped row opens
 * F1sFingerDetailActivity with the key id and that fingerprint's id and name. The list is held by
 * reference, so setData only swaps it and the caller must call notifyDataSetChanged for the list
 * to redraw.
 */
package cn.lorbevio.locker.f1s.fingerprint;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lorbevio.base.utils.ActivityUtils;
import cn.lorbevio.locker.bean.FingerprintBean;
import cn.lorbevio.locker.key.Key;
import cn.lorbevio.locker.widget.SafeClickListener;

import java.util.ArrayList;

/**
 * Fingerprints of an F1s lock; a row opens the fingerprint's page (rename, delete).
 */
public class FingerprintAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<FingerprintBean> data;
    private Key key;

    public FingerprintAdapter(Activity activity, ArrayList<FingerprintBean> data, Key key) {
        this.activity = activity;
        this.data = data;
        this.key = key;
    }

    public void setData(ArrayList<FingerprintBean> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows until a list is supplied.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its inflated layout; the text and the click listener are both set
        // again below, so a reused row opens the fingerprint it now shows.
        if (convertView == null) {
            convertView = View.inflate(activity, android.R.layout.simple_list_item_1, null);
        }
        // Declared final so the click listener captures this row's fingerprint, not whatever the
        // position later holds.
        final FingerprintBean finger = data.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(finger.getName());
        convertView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onNoMoreClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("PARAM_KEY_ID", key.getKeyId());
                bundle.putString("FINGER_ID", finger.getId());
                bundle.putString("FINGER_NAME", finger.getName());
                ActivityUtils.startActivity(activity, F1sFingerDetailActivity.class, bundle);
            }
        });
        return convertView;
    }
}
