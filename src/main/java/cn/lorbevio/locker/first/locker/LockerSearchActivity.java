/*
 * Searches lockers on the server by keyword as the user types, and shows the results in a list.
 * onCreate sets the layout and then calls setupViews, which wires the text watcher and the adapter
 * and sends a first search with an empty keyword. Every text change asks for page 1 with up to 100
 * results. The loading flag keeps a single request in flight, and each reply goes to a
 * LockerSearchCallback built with this activity and that request's keyword.
 */
package cn.lorbevio.locker.first.locker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.locker.manager.SearchResultAdapter;
import cn.lorbevio.locker.api.ApiClient;
import cn.lorbevio.locker.api.ApiUrls;

public class LockerSearchActivity extends BaseActivity {
    
    EditText searchEdit; // 搜索框
    private ListView resultList; // 结果列表
    SearchResultAdapter searchAdapter = new SearchResultAdapter(this); // 列表适配器
    
    private TextWatcher searchTextWatcher = new TextWatcher() { // 监听搜索框

        public void afterTextChanged(Editable arg0) {

            String key = searchEdit.getText().toString(); // 输入框内容
            // Both branches send the box text as the keyword, so clearing the box searches with an
            // empty keyword, the same as the first search.
            if (key.length() == 0) {
                searchLockers(1, "");
            } else {
                searchLockers(1, key);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,

        int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,

        int count) {
        }
    };

    /**
     * While true, new searches only show the progress dialog and no request is sent; the running
     * search's reply then searches the box's current text.
     */
    boolean loading = false; // 标记是否已经在访问服务器

    /**
     * 初始化布局
     */
    public void setupViews() {
        setTitle(getString(R.string.search_title_text));
        searchEdit = (EditText) findViewById(R.id.lock_search_edit);
        searchEdit.addTextChangedListener(searchTextWatcher);
        resultList = (ListView) findViewById(R.id.search_list);
        resultList.setAdapter(searchAdapter);
        searchLockers(1, "");
    }

    /**
     * 根据输入的关键词得到设备列表
     */
    public void searchLockers(int page, String keyword) {

        if (loading) {
            showProgressDialogIntederminate(false);
        } else {
            // Set before the request goes out, so text changes that arrive meanwhile take the
            // branch above.
            loading = true;
            String url = ApiUrls.LOCKER_SEARCH;
            com.lidroid.xutils.http.RequestParams params = new com.lidroid.xutils.http.RequestParams();
            params.addBodyParameter("current_page", "" + page);
            // The page size is fixed at 100 results per request.
            params.addBodyParameter("page_size", "" + 100);
            params.addBodyParameter("keyword", keyword);
            ApiClient.request(url, params, new LockerSearchCallback(this, keyword));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_search);
        setupViews();
    }
}
