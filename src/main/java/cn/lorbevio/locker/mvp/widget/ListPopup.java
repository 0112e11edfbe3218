/*
 * Builds a focusable, wrap-content PopupWindow whose content is a ListView of PopupItem rows
 * (icon, text, selected flag). The caller attaches an item click listener, may set offsets, and
 * calls show with a row count that fixes the window height before it drops below an anchor view.
 */
package cn.lorbevio.locker.mvp.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;

import java.util.ArrayList;
import java.util.List;

public class ListPopup {

    private PopupWindow popupWindow;
    private ListView listView;

    /**
     * Row data fixed at construction; selected rows get a highlight background, others gray text.
     */
    public static class PopupItem {

        int iconRes;
        String text;
        boolean selected;

        public PopupItem(int iconRes, String text, boolean selected) {
            this.iconRes = iconRes;
            this.text = text;
            this.selected = selected;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getText() {
            return text;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    public ListPopup(Context context, List<PopupItem> items) {
        popupWindow = new PopupWindow(context);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        View view = LayoutInflater.from(context).inflate(R.layout.layout_list_popup, null);
        listView = view.findViewById(R.id.container);
        listView.setAdapter(new PopupAdapter(context, items));
        // The window is stored as the list's tag, so a click listener receiving the AdapterView
        // can reach it.
        listView.setTag(popupWindow);
        popupWindow.setContentView(view);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Read by show, so they must be set before it is called.
     */
    private int xOffset = 0;
    private int yOffset = 0;

    public void setOffset(int x, int y) {
        this.xOffset = x;
        this.yOffset = y;
    }

    public void show(View anchor, int count) {
        // Height is count rows of dp_48 plus one dp_14, each dimension truncated to int
        // separately; for count 3 that is three dp_48 plus one dp_14.
        popupWindow.setHeight((int) AppContext.getContext().getResources().getDimension(R.dimen.dp_48) * count + (int) AppContext.getContext().getResources().getDimension(R.dimen.dp_14));
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
        popupWindow.update();
    }


    class PopupAdapter extends BaseAdapter {

        private List<PopupItem> items;
        private Context context;

        public PopupAdapter(Context context, List<PopupItem> items) {
            this.context = context;
            // A null list becomes an empty one, so getCount returns 0 and no row is built.
            this.items = items == null ? new ArrayList<PopupItem>() : items;
        }

        @Override
        public PopupItem getItem(int position) {

            return items.get(position);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_list_popup, null);
            TextView textView = view.findViewById(R.id.name);
            ImageView icon = view.findViewById(R.id.icon);
            View divider = view.findViewById(R.id.divider);
            PopupItem item = getItem(position);

            if (item != null) {
                textView.setText(item.getText());
                icon.setImageResource(item.getIconRes());
                // Unselected rows only change text color; selected rows only change background.
                if (!item.isSelected()) {
                    textView.setTextColor(AppContext.getContext().getResources().getColor(R.color.mainDarkGray));
                } else {
                    view.setBackgroundResource(R.drawable.bg_list_popup_selected);
                }
                // The last row hides its divider; INVISIBLE keeps the row height unchanged.
                divider.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            }

            return view;
        }
    }

}
