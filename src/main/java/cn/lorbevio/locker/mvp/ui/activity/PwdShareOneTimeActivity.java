/*
 * Shows a one-time password and its expiry time, and offers two ways to share them. initParams
 * sets the layout and reads the password and end time from the launching intent's bundle into two
 * fields. initViews then puts them on screen, so it relies on those fields already being filled.
 * The WeChat button renders an offscreen copy of a share layout with the same text into a bitmap
 * and sends it as an image to a chat session, creating the WeChat API handle on first use. The SMS
 * button passes the formatted values on to PwdShareSmsOneTimeActivity.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.base.AppContext;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.DateUtils2;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.ImageUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 一次性密码分享
 */

public class PwdShareOneTimeActivity extends BaseActivity {

    @BindView(R.id.tv_pwd_text)
    TextView mPwdTextTv;
    @BindView(R.id.tv_validity)
    TextView mPwdValidityTv;
    @BindView(R.id.iv_share_wx)
    ImageView mShareWxIv;
    @BindView(R.id.iv_share_sms)
    ImageView mShareSmsIv;

    /**
     * Already hyphenated by formatPwd; stays null if the intent carried no bundle.
     */
    private String oneTimePwd;
    /**
     * Holds the expiry as "HH:mm" text, not the raw timestamp, and this text is what the SMS
     * screen receives.
     */
    private String oneTimePwdEndTime;

    /**
     * Created and registered lazily by initWxApi, then reused on later taps.
     */
    private IWXAPI wxApi;

    @OnClick(R.id.iv_share_sms)
    void shareSms() {
        goToSmsShare();

    }

    @OnClick(R.id.iv_share_wx)
    void shareWx() {
        // Stops here when WeChat isn't installed; initWxApi has already shown the toast.
        if (!initWxApi()) {
            return;
        }
        shareImageToWx();
    }


    private void shareImageToWx() {
        // The bitmap is drawn from a separate layout, not from the visible screen, so it can have
        // its own fixed size.
        Bitmap bitmap = createShareBitmap(R.layout.activity_share_one_time);

        WXImageObject imageObj = new WXImageObject(bitmap);
        //创建WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(imageObj);
        //这里是缩略图
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
        // The thumbnail is scaled from the full bitmap before this line, because a recycled bitmap
        // can no longer be read.
        bitmap.recycle();
        msg.thumbData = ImageUtils.bitmap2Bytes(small, Bitmap.CompressFormat.PNG, 100);
        //创建Req对象
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Sends to a chat conversation rather than to moments or favourites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        //发送请求
        wxApi.sendReq(req);
    }


    private void loadShareArgs() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("shareOneTimePwd");
        if (bundle != null) {
            oneTimePwd = formatPwd(bundle.getString("oneTimePwd"));
            // getLong returns 0 when the key is absent, so a missing end time is formatted as the
            // epoch in local time.
            long endTime = bundle.getLong("oneTimePwdEndTime");
            oneTimePwdEndTime = DateUtils2.formatDateWithPattern(endTime, "HH:mm");
        }
    }

    private String formatPwd(String pwd) {
        // Splits the password as 4-3-rest, e.g. "12345678901" becomes "1234-567-8901". The string
        // needs at least 7 characters, otherwise substring throws.
        return pwd.substring(0, 4) + "-" + pwd.substring(4, 7) + "-" + pwd.substring(7);
    }

    private void goToSmsShare() {
        Bundle bundle = new Bundle();
        bundle.putString("oneTimePwd", oneTimePwd);
        bundle.putString("oneTimePwdEndTime", oneTimePwdEndTime);

        Intent intent = new Intent();
        // These keys must match what PwdShareSmsOneTimeActivity.loadShareArgs reads. The end time
        // travels here as a string, unlike the long this screen receives.
        intent.putExtra("shareOneTimePwd", bundle);
        intent.setClass(this, PwdShareSmsOneTimeActivity.class);
        startActivity(intent);
    }

    @Override
    public void initViews() {
        mPwdTextTv.setText(oneTimePwd);
        // The validity string resource takes the formatted end time as its format argument.
        mPwdValidityTv.setText(getString(R.string.toast_one_time_pwd_with_valid_period,oneTimePwdEndTime));
    }

    @Override
    public void initParams(Bundle params) {
        setContentView(R.layout.activity_share_pwd_one_time);
        loadShareArgs();
    }

    @Override
    public String getTitleText() {
        return "";
    }

    /**
     * 创建分享的Bitmap
     *
     * @param layoutResId 布局id
     * @return 生成的bitmap
     */
    public Bitmap createShareBitmap(int layoutResId) {
        // Inflated with no parent, so the view is never attached to the window and exists only to
        // be drawn.
        final View view = LayoutInflater.from(this).inflate(layoutResId, null, false);

        TextView tv_pwd_text = view.findViewById(R.id.tv_pwd_text);
        TextView tv_validity = view.findViewById(R.id.tv_validity);
        // Sets the same text as the visible screen so the shared picture matches it. The layout
        // passed in must contain both ids, or these calls fail.
        tv_pwd_text.setText(oneTimePwd);
        tv_validity.setText(getString(R.string.toast_one_time_pwd_with_valid_period, oneTimePwdEndTime));

        //写死了宽高
        final int widthSpec = View.MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.one_time_share_view_width), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec((int) getResources().getDimension(R.dimen.one_time_share_view_height), View.MeasureSpec.EXACTLY);
        // EXACTLY specs force the size from the dimension resources, whatever the layout asks for.
        // Without measure and layout the view would have zero size and createBitmap would throw.
        view.measure(widthSpec, heightSpec);
        //调用layout方法布局后，可以得到view的尺寸大小
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        // Fills white first, so areas the layout leaves transparent appear white in the image.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        // The caller owns the returned bitmap; shareImageToWx recycles it.
        return bitmap;
    }

    /**
     * 初始化微信api
     *
     * @return 微信是否已安装
     */
    public boolean initWxApi() {
        if (wxApi == null) {
            // Uses the application context, so the cached API object does not hold this activity.
            wxApi = WXAPIFactory.createWXAPI(AppContext.getContext(), Constants.APP_ID);
            wxApi.registerApp(Constants.APP_ID);
        }
        // Checked on every call, not only when the handle is created, so a later install or
        // removal is noticed.
        final boolean wxAppInstalled = wxApi.isWXAppInstalled();
        if (!wxAppInstalled) {
            ToastUtils2.showShortToast(getString(R.string.error_not_support_wx_api));
        }
        return wxAppInstalled;
    }
}
