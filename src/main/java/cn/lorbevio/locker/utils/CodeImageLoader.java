package cn.lorbevio.locker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.TextView;

import cn.lorbevio.locker.bean.result.BaseResponse;
import cn.lorbevio.locker.bluetooth.BleErrors;
import cn.lorbevio.locker.interfaces.BaseView;
import cn.lorbevio.locker.mvp.widget.PinCodePopup;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.InputStream;
import cn.lorbevio.locker.R;

/**
 * @Description :请求登录、注册的图形验证码
 */

public class CodeImageLoader {
    /**
     * Two requests: first a sign, then the image at system/code_image?sign=<sign>. The sign is
     * kept so the popup can pair it with the captcha.
     */
    private String title;
    private CodeImageListener listener;
    private PinCodePopup imagePopup;
    private String sign;  //校验值，用于获取图片

    private TextView targetView;

    public CodeImageLoader(String title, TextView targetView, CodeImageListener listener) {
        this.title = title;
        this.listener = listener;
        this.targetView = targetView;
    }

    private void fetchCodeImage(final BaseView baseView,final String imageUrl) {
        UserRequest.fetchRaw(imageUrl, new Observer<okhttp3.ResponseBody>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(okhttp3.ResponseBody responseBody) {
                // BitmapFactory.decodeStream returns null for data it cannot decode, and that null
                // is passed on to the popup.
                InputStream in = responseBody.byteStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                showImagePopup(bmp);
            }

            @Override
            public void onError(Throwable e) {
                BaseResponse baseResponse = BleErrors.parseThrowable(e);
                String errorCode = baseResponse.getRlt_code();
                String errorText = baseResponse.getRlt_msg();
                // An empty code or "CM0050" replaces the server message with a fixed string
                // resource.
                if(TextUtils.isEmpty(errorCode) || "CM0050".equals(errorCode)){
                    errorText = ResourceUtils.getString(R.string.re_input_image_verification_code);
                }
                onComplete();
                listener.onFailure();
                if (imagePopup != null && imagePopup.isShowing()) {
                    imagePopup.showError(true, errorText);
                } else {
                    ToastUtils2.showShortToast(errorText);
                }
            }

            @Override
            public void onComplete() {
                // Loading is ended on whichever was given it in onStart: baseView if one was
                // passed, otherwise the popup.
                if(baseView != null){
                    baseView.dismissLoading();
                }else {
                    if (imagePopup != null && imagePopup.isShowing()) {
                        imagePopup.stopLoading();
                    }
                }
            }

        });
    }

    private void showImagePopup(Bitmap bmp) {
        if (imagePopup == null) {
            // The popup is created once. Retry passes a null baseView, so reloads show their
            // loading state inside the popup.
            imagePopup = new PinCodePopup(com.blankj.utilcode.util.ActivityUtils.getTopActivity(), title, listener, new PinCodePopup.RetryListener() {
                @Override
                public void onRetry() {
                    requestCode(null);
                }
            });
        }

        if (!imagePopup.isShowing()) {
            imagePopup.show(targetView);
        }
        // sign was set before the image request, so the captcha is shown with the sign that
        // produced it.
        imagePopup.setCaptcha(bmp, sign);
    }

    public void requestCode(final BaseView baseView) {
        UserRequest.getRegisterSign(new DefaultHttpRequest(null, baseView) {
            @Override
            public void onStart(Disposable disposable) {
                if(baseView != null){
                    baseView.showLoading("");
                } else if (imagePopup != null && imagePopup.isShowing()) {
                    imagePopup.startLoading();
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(Object o) {

            }

            @Override
            public void onSuccess(String response) {
                sign = response;
                // The sign is appended as is, without URL encoding.
                String imageUrl = "system/code_image?sign=" + response;
                fetchCodeImage(baseView,imageUrl);
            }

            @Override
            public void onError(String errorCode, String errorText) {
                listener.onFailure();
                if (baseView != null) {
                    baseView.dismissLoading();
                } else {
                    // An error shown in the popup returns early. The base error handling runs only
                    // when there is no open popup.
                    if (imagePopup != null && imagePopup.isShowing()) {
                        imagePopup.stopLoading();
                        imagePopup.showError(true, errorText);
                        return;
                    }
                }
                super.onError(errorCode, errorText);
            }
        });
    }

    public interface CodeImageListener{
        void onShow();
        void onHide();
        void onFailure();  //数据获取失败
    }
}
