/*
 * Shows factory information as label and content pairs, one item_factory_mode row per
 * FactoryInfoBean, through BaseQuickAdapter.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.support.annotation.Nullable;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.bean.FactoryInfoBean;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class FactoryModeAdapter extends BaseQuickAdapter<FactoryInfoBean, BaseViewHolder> {

    public FactoryModeAdapter(@Nullable List<FactoryInfoBean> data) {
        super(R.layout.item_factory_mode, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FactoryInfoBean item) {
        // Each bind copies the bean's label and content into the row's two text views.
        helper.setText(R.id.tx_fm_label, item.getFactoryInfoLabel());
        helper.setText(R.id.tx_fm_content, item.getFactoryInfoContent());
    }
}
