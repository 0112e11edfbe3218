/*
 * Shows the user's gateway nodes in a list built in code, with an add-gateway button as its
 * footer. The list is fetched when the view is created, and fetched again on resume when the
 * static isRefresh flag is set. Each fetch replaces the adapter's rows from the server reply, and
 * a row tap hands the chosen Node to the detail screen.
 */
package cn.lorbevio.locker.newble.gateway;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.lorbevio.base.BaseFragment;
import cn.lorbevio.base.utils.PlatformUtils;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.api.ApiResponse;
import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpCallback;
import cn.lorbevio.locker.api.request.HttpClient;

import com.alibaba.fastjson.JSON;

import org.xutils.http.RequestParams;

/**
 * The gateway tab of the lock list: the user's gateway nodes; a tap opens the node's details, the
 * footer starts installing a new gateway. isRefresh (set by the detail screen after a change)
 * reloads the list when the tab shows again.
 */
public class GatewayListFragment extends BaseFragment {
    /**
     * Static, so any screen can set it without a reference to this fragment. It is cleared before
     * reloading, so one change causes one reload.
     */
    public static boolean isRefresh = false;

    private GatewayListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // A new adapter is made for each created view; it starts empty and fills when loadNodes
        // answers.
        adapter = new GatewayListAdapter(getActivity(), null);
        Button addGateway = new Button(getActivity());
        addGateway.setText(R.string.add_gateway);
        addGateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlatformUtils.startActivity(getActivity(), GatewayLeadPageActivity.class);
            }
        });
        listView.addFooterView(addGateway);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer takes the position just after the last node, which equals getCount(),
                // so it is skipped here rather than cast to Node.
                if (position >= adapter.getCount()) {
                    return;
                }
                Node node = (Node) adapter.getItem(position);
                Bundle bundle = new Bundle();
                bundle.putSerializable("PARAM_NODE", node);
                // The id is sent both inside the serialized node and on its own.
                bundle.putString("PARAM_NODE_ID", node.getId());
                PlatformUtils.startActivity(getActivity(), GatewayDetailActivity.class, bundle);
            }
        });
        loadNodes();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isRefresh) {
            isRefresh = false;
            loadNodes();
        }
    }

    private void loadNodes() {
        RequestParams params = new RequestParams(ApiUrls.GATEWAY_NODE_LIST);
        // Only page 1, holding at most 100 nodes, is asked for; total_page in the reply is not
        // read.
        params.addBodyParameter("current_page", "1");
        params.addBodyParameter("page_size", "100");
        HttpClient.request(params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                ApiResponse apiResponse = new ApiResponse(response);
                // Any other code, or a reply without data, leaves the current rows untouched, and
                // onFinished is empty, so a failed load shows no message.
                if ("HH0000".equalsIgnoreCase(apiResponse.getCode()) && apiResponse.getData() != null) {
                    NodeListBean bean = JSON.parseObject(apiResponse.getJson().getString("data"), NodeListBean.class);
                    adapter.resetNodeList(bean.getRows());
                }
            }

            @Override
            public void onFinished(String error) {
            }
        });
    }
}
