/*
 * Acts as a one-shot request builder and also as the RxJava observer for its own reply. Callers
 * add params and headers, then call get, post, postJson or an upload method, which hand this
 * object to HttpClient as the subscriber. onSubscribe registers the subscription with the view and
 * calls onStart. onNext checks the BaseResponse code and, on success, converts the data field into
 * the target class and dispatches it to an onSuccess overload, while onError maps a throwable to a
 * code and message. Both paths end in onFinish, through onComplete or onError.
 */
package cn.lorbevio.locker.net.callback;

import android.text.TextUtils;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.bean.result.BaseResponse;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.interfaces.BaseView;
import cn.lorbevio.locker.utils.AccountUtils;
import cn.lorbevio.locker.utils.AppVersion;
import cn.lorbevio.locker.utils.JsonUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class HttpRequest<T> implements Observer<BaseResponse> {

    protected static final String NET_TAG = "netlog";

    private String mUrl;
    private HashMap<String, String> mParams = new HashMap<>();
    private HashMap<String, String> mHeaders = new HashMap<>();
    private Class<T> mCls;
    /**
     * When set through setKey, the value of this top-level field in data is also delivered as a
     * string through onSuccess(String).
     */
    private String mFieldKey;
    /**
     * May be null. In that case no disposable is registered and replies are still handled, even
     * though isUIClosed reports true.
     */
    protected BaseView mLoadingView;

    public HttpRequest(Class<T> cls, BaseView loadingView) {
        this.mCls = cls;
        this.mLoadingView = loadingView;
    }

    /**
     * Adds access_token from LockManager unless the caller already set one, and an empty token
     * adds nothing. Used by post, postJson and the upload methods, not by get.
     */
    private void addToken() {
        if (mParams == null) {
            mParams = new HashMap<>(10);
        }
        if (!mParams.containsKey("access_token")) {
            String token = LockManager.getAccessToken();
            if (!TextUtils.isEmpty(token)) {
                mParams.put("access_token", token);
            }
        }
    }

    public HttpRequest<T> addHeader(String key, String value) {
        if (this.mHeaders == null) {
            this.mHeaders = new HashMap<>();
        }
        // Null or empty keys and values are dropped silently rather than sent as empty entries.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            this.mHeaders.put(key, value);
        }

        return this;
    }

    /**
     * Numbers always pass the emptiness check: 0 becomes "0" and is kept.
     */
    public HttpRequest<T> addParam(String key, int val) {
        addParam(key, String.valueOf(val));
        return this;
    }

    public HttpRequest<T> addParam(String key, String val) {
        if (this.mParams == null) {
            this.mParams = new HashMap<>();
        }

        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
            this.mParams.put(key, val);
        }

        return this;
    }

    /**
     * Returns true only when handling should go on to the data, which means code HH0000 or neither
     * a response nor a throwable. Returns false after reporting, and also without reporting when
     * the view is closed.
     */
    private boolean handleError(BaseResponse lockBaseResponse, Throwable throwable) {
        if (mLoadingView != null && mLoadingView.isClosed()) {
            Logger.info(NET_TAG, "ui closed!");
            return false;
        }
        if (lockBaseResponse != null) {
            String code = lockBaseResponse.getRlt_code();
            if ("HH0000".equals(code)) {
                return true;
            }
            String text;
            // With no message, the text falls back to the generic unknown-error string plus the
            // code. For example, code AB12 gives that string followed by "(AB12)".
            if (TextUtils.isEmpty(lockBaseResponse.getRlt_msg())) {
                text = AppContext.getInstance().getString(R.string.error_unknow) + "(" + lockBaseResponse.getRlt_code() + ")";
            } else {
                text = lockBaseResponse.getRlt_msg();
            }

            // Codes CM0001 to CM0003 go to AccountUtils.logout with the text and skip onError
            // entirely.
            if (tokenOutDate(code)) {
                AccountUtils.logout(code, text);
                return false;
            }
            onError(String.valueOf(lockBaseResponse.getRlt_code()), text);
            return false;
        } else if (throwable != null) {
            Logger.error(NET_TAG, "exception: " + throwable);
            // BleErrors.parseThrowable supplies the code and message, so a thrown failure reaches
            // onError(String, String) in the same form as a server error.
            BaseResponse response = BleErrors.parseThrowable(throwable);
            onError(response.getRlt_code(), response.getRlt_msg());
            throwable.printStackTrace();
            return false;
        }
        return true;
    }

    protected boolean isUIClosed() {
        return (mLoadingView == null || mLoadingView.isClosed());
    }

    public abstract void onError(String code, String message);

    @Override
    public void onError(Throwable throwable) {
        // RxJava sends no onComplete after onError, so onFinish is called here to end the loading
        // state. Anything these calls throw is printed, not rethrown.
        try {
            handleError(null, throwable);
            onFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleResponse(BaseResponse lockBaseResponse) {
        if (!handleError(lockBaseResponse, null)) {
            return;
        }

        // data is re-serialized to a JSON string, and an empty result calls onSuccess with null.
        String data = JsonUtils.toJsonString(lockBaseResponse.getData());
        if (TextUtils.isEmpty(data)) {
            onSuccess((T)null);
            return;
        }
        Logger.info(NET_TAG, "onResponse data： " + data);
        // Without a target class or a field key, nothing is parsed and onSuccess gets null.
        if (mCls != null || !TextUtils.isEmpty(mFieldKey)) {
            // A leading "[" selects the list overload, so array data arrives in onSuccess(List)
            // and onSuccess(T) is not called.
            if (data.startsWith("[")) {
                onSuccess(JSON.parseArray(data, mCls));
            } else {
                onSuccess(JSON.parseObject(data, mCls));
            }

            // With a field key, onSuccess(String) runs after the typed callback, and a lookup
            // error delivers an empty string.
            if (!TextUtils.isEmpty(mFieldKey)) {
                JSONObject jsonObject = JSON.parseObject(data);
                try {
                    onSuccess(jsonObject.getString(mFieldKey));
                } catch (Exception e) {
                    e.printStackTrace();
                    onSuccess("");
                }
            }

            // onDataSuccess then receives the whole response re-serialized along with the data
            // string, for subclasses that want the raw JSON.
            this.onDataSuccess(JSON.toJSONString(lockBaseResponse), data);
        } else {
            onSuccess((T)null);
        }
    }

    public void onDataSuccess(String response, String data) {
    }

    @Override
    public void onNext(BaseResponse lockBaseResponse) {
        Logger.info(NET_TAG, "onResponse: " + lockBaseResponse);

        // In debug builds, an exception from handling is caught, logged and shown as a long toast.
        // Otherwise it propagates out of onNext.
        if (AppVersion.isDebug()) {
            try {
                handleResponse(lockBaseResponse);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(NET_TAG, "Exception: " + e);
                ToastUtils2.showLongToast("Exception:" + e.getMessage());
            }
        } else {
            handleResponse(lockBaseResponse);
        }
    }

    public abstract void onSuccess(T t);

    public void onSuccess(String data) {
    }

    public void onSuccess(List<T> list) {
    }

    @Override
    public void onComplete() {
        onFinish();
    }

    public abstract void onFinish();

    public abstract void onStart(Disposable disposable);

    @Override
    public void onSubscribe(Disposable disposable) {
        // Hands the subscription to the view first, then calls onStart.
        if (this.mLoadingView != null) {
            this.mLoadingView.addDisposable(disposable);
        }
        onStart(disposable);
    }

    public void get(String url) {
        this.mUrl = url;
        HttpClient.get(url, this);
    }

    public void post(String url) {
        this.mUrl = url;
        addToken();
        HttpClient.post(url, this.mHeaders, this.mParams, this);
    }

    public void postJson(String url) {
        this.mUrl = url;
        addToken();

        // Round-trips the map through fastjson to build the body, so every param is sent as a JSON
        // string. For example, addParam("n", 3) sends {"n":"3"}.
        JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(mParams));

        HttpClient.postJson(url, this.mHeaders, jsonObject.toJSONString(), this);
    }

    /**
     * Wraps a single file in a list, so it goes up under the same part naming as the multi-file
     * path.
     */
    public void upload(String url, File file) {
        this.mUrl = url;
        List<File> files = new ArrayList<>();
        files.add(file);
        uploadMorethenFiles(url, files);
    }

    public void uploadMorethenFiles(String url, List<File> files) {
        this.mUrl = url;
        addToken();
        // Params, including the token, travel as URL query values, not as multipart parts.
        HttpClient.uploadFiles(url, this.mParams, files, this);
    }

    /**
     * Returns the raw HttpRequest type, so chaining after it loses T.
     */
    public HttpRequest setKey(String dataKey) {
        this.mFieldKey = dataKey;
        return this;
    }

    private boolean tokenOutDate(String errCode) {
        return "CM0001".equals(errCode) || "CM0002".equals(errCode) || "CM0003".equals(errCode);
    }

    public BaseView getLoadingView() {
        return mLoadingView;
    }
}
