/*
 * Backs a grid of image tiles with two kinds of item: type 1 is an "add" tile and type 2 shows a
 * local image file. convert binds each row by its type, loading type 2 images through Glide and
 * attaching click handlers that report to an OnImageActionListener. The listener must be set
 * before any tile is tapped.
 */
package cn.lorbevio.locker.mvp.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.utils.imageloader.GlideRequestHelper;

import java.io.File;
import java.util.List;

public class AddImageAdapter extends BaseMultiItemQuickAdapter<AddImageAdapter.ImageItem, BaseViewHolder> {
    private OnImageActionListener listener;

    public AddImageAdapter(List<ImageItem> data) {
        super(data);
        addItemType(1, R.layout.image_item_add);
        addItemType(2, R.layout.image_item_camera);
    }

    @Override
    protected void convert(BaseViewHolder helper, final ImageItem item) {
        // The image is requested at 63×53 dp converted to pixels and centre-cropped, so large
        // files are scaled to the tile size.
        if (item.getItemType() == 2) {
            ImageView imageView = helper.getView(R.id.iv_camera);
            com.bumptech.glide.DrawableRequestBuilder<File> request = GlideRequestHelper.with(mContext)
                    .load(new File(item.getPath()));
            request.override(SizeUtils.dp2px(63.0F), SizeUtils.dp2px(53.0F));
            request.centerCrop();
            request.into(imageView);
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtils.dTag("AddImageAdapter", "onClick delete");
                    // Tapping an image tile removes that item from the backing list; the adapter
                    // sends no change notification here, and onDelete is called right after the
                    // removal.
                    mData.remove(item);
                    listener.onDelete();
                }
            });
        } else {
            // Every item not of type 2 is bound as the add tile.
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtils.dTag("AddImageAdapter", "onClick add");
                    listener.onAdd();
                }
            });
        }
    }

    public void setActionListener(OnImageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Item model: path is read only for type 2 items, and type selects one of the layouts
     * registered in the constructor.
     */
    public static class ImageItem implements MultiItemEntity {

        private String path;
        private int type;

        public ImageItem(String path, int type) {
            this.path = path;
            this.type = type;
        }

        public String getPath() {
            return path;
        }

        @Override
        public int getItemType() {
            return type;
        }
    }

    public interface OnImageActionListener {
        void onAdd();

        void onDelete();
    }
}
