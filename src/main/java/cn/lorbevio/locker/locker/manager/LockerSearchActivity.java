/*
 * Searches lockers by keyword as the user types and shows the matches in a list. Every text change
 * stores the text in keyword, clears the adapter and calls searchLockers for page 1. Because
 * keyword is shared, each response can check that it still belongs to the latest text. A matching
 * success response is parsed into Key rows and handed to the adapter. Server errors and network
 * failures show a toast instead.
 */
package cn.lorbevio.locker.locker.manager;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiService;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.key.Key;

import com.alibaba.fastjson.JSONObject;

import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;

public class LockerSearchActivity extends BaseActivity {

    private ListView searchList;
    private EditText searchEdit;
    /**
     * Built during field initialization with this activity, so the adapter already exists when
     * initViews attaches it to the list.
     */
    private SearchResultAdapter resultAdapter = new SearchResultAdapter(this);

    public void initViews() {
        setTitle(getString(R.string.search_title_text));
        searchEdit = (EditText) findViewById(R.id.lock_search_edit);
        searchEdit.addTextChangedListener(textWatcher);
        searchList = (ListView) findViewById(R.id.search_list);
        searchList.setAdapter(resultAdapter);
    }

    /**
     * Most recent text from the search box. It is null until the first edit, which lets
     * refreshResults skip searching before anything was typed.
     */
    private String keyword;

    public void searchLockers(int page, String keyword) {
        String url = ApiUrls.SEARCH_LOCKER_URL;

        RequestParams params = new RequestParams();

        params.addQueryStringParameter("current_page", "" + page);
        // Asks for up to 100 results. Only the page passed in is fetched; no later pages are
        // requested.
        params.addQueryStringParameter("page_size", "100");
        params.addQueryStringParameter("keyword", keyword);

        // Copied so the callback can compare the keyword this request was made for with the field,
        // which may change while the request is in flight.
        final String requestedKeyword = keyword;
        ApiService.request(url, params, new ApiService.DownloadListener() {
            @Override
            public void onSuccess(String content) {
                // Drops replies for older text. If the user types "ab" and then "abc", two
                // requests go out, and an "ab" reply that arrives last is ignored rather than
                // overwriting the "abc" results.
                if (!TextUtils.equals(requestedKeyword, LockerSearchActivity.this.keyword)) {
                    return;
                }
                ApiResponse result = new ApiResponse(content);
                if ("HH0000".equalsIgnoreCase(result.getCode())) {
                    JSONObject jsonObject = result.getJson();
                    if (jsonObject != null) {
                        JSONObject json = jsonObject.getJSONObject("data");
                        if (json != null) {
                            json.getIntValue("page_size");
                            ArrayList<Key> rows = Key.parse(json.getJSONArray("rows"));
                            // Hands the parsed rows to the adapter, then asks the list to redraw.
                            resultAdapter.setKeys(rows);
                            resultAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    showToast(result.getMessage());
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(String exception) {
                dismissProgressDialog();
                showToast(getString(R.string.get_cmd_network_exception));
            }
        });
    }

    public void refreshResults() {
        resultAdapter.clear();
        if (keyword != null) {
            searchLockers(1, keyword);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locker_search);

        initViews();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = searchEdit.getText().toString();
            keyword = text;
            // Clearing before the new request means the list never shows results for text that is
            // no longer in the box.
            resultAdapter.clear();
            if (text != null) {
                searchLockers(1, text);
                // Redraws right away so the cleared list shows while the new search is in flight.
                resultAdapter.notifyDataSetChanged();
            }
        }
    };
}
