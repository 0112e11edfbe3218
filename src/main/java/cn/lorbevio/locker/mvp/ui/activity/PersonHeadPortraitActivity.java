/*
 * Shows the user's head portrait at full width and lets the user replace it by camera capture or
 * picture pick through the TakePhoto library, then uploads the result. initParams must run first,
 * because it creates the TakePhoto instance that the menu sheet's listener later reads from the
 * field. A tap on the menu builds a bottom sheet once, lazily builds the photo config, applies
 * compress and option settings, and then starts a capture or pick. TakePhoto reports back through
 * takeSuccess, takeFail or takeCancel. A successful upload posts a NameEvent with the local path,
 * which modifyHeadPortrait loads into the image view.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.config.PhotoCompressConfig;
import cn.lorbevio.locker.config.PhotoConfig;
import cn.lorbevio.locker.config.PhotoCropConfig;
import cn.lorbevio.locker.config.PhotoPickConfig;
import cn.lorbevio.locker.enums.photos.PhotoCompressTool;
import cn.lorbevio.locker.enums.photos.PhotoCropTool;
import cn.lorbevio.locker.enums.photos.PhotoCropTypeGist;
import cn.lorbevio.locker.event.NameEvent;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.ApiClient;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.utils.imageloader.GlideRequestHelper;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.PathUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.LubanOptions;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as both the TakePhoto result listener and its permission invoke listener, so TakePhotoImpl
 * and the invocation handler are both given this activity in getTakePhoto.
 */
public class PersonHeadPortraitActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener {
    @BindView(R.id.iv_head_portrait)
    ImageView ivHeadPortrait;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.rl_title)
    RelativeLayout rlTitle;

    /**
     * Starts as the headPortraitUrl intent extra and is then replaced by the name carried in each
     * non-empty NameEvent.
     */
    private String headPortraitUrl;

    /**
     * Created lazily by getTakePhoto; the sheet listener reads this field directly, so it relies
     * on initParams having called getTakePhoto already.
     */
    private TakePhoto takePhoto;

    /**
     * Built on the first menu tap and reused on later taps, so its listener is created only once.
     */
    private DialogPlus actionSheet;

    /**
     * Null until the first sheet button click, when initPhotoConfig fills it; configCompress,
     * configTakePhotoOptions and buildCropOptions all read it and need it set.
     */
    private PhotoConfig photoConfig;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TakePhoto's own state is written into the same bundle before super saves the activity
        // state, so onCreate in initParams can restore it later.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * 获取 TakePhoto 实例
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // Wraps TakePhotoImpl in a proxy from TakePhotoInvocationHandler, so permission checks
            // for TakePhoto calls go through invoke below.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @OnClick(R.id.iv_back)
    public void onBack() {
        finish();
    }

    /**
     * Held only while a permission check is waiting, so onRequestPermissionsResult can hand the
     * pending call back to PermissionManager.
     */
    private InvokeParam invokeParam;

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // checkPermission looks at the method being called. A WAIT result means a request is
        // pending, so the param is kept for the result callback; any other result is returned
        // without storing anything.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    public void initViews() {
        tvTitle.setText(R.string.title_person_head_portrait);
        // An alpha of 112 out of 255 gives a black status bar at roughly 44% opacity.
        com.blankj.utilcode.util.BarUtils.setStatusBarColor(this, android.graphics.Color.argb(112, 0, 0, 0), true);
        // Registered here and unregistered in onDestroy, so modifyHeadPortrait receives NameEvents
        // only while the activity exists.
        EventBus.getDefault().register(this);
        headPortraitUrl = getIntent().getStringExtra("headPortraitUrl");

        // Width and height both take the screen width, so the portrait shows as a square; on a
        // 1080-pixel-wide screen it is 1080 by 1080.
        ViewGroup.LayoutParams layoutParams = ivHeadPortrait.getLayoutParams();
        layoutParams.width = ScreenUtils.getScreenWidth();
        layoutParams.height = ScreenUtils.getScreenWidth();
        ivHeadPortrait.setLayoutParams(layoutParams);

        // 加载头像
        com.bumptech.glide.DrawableRequestBuilder<String> glideRequestBuilder = GlideRequestHelper.with(this).load(headPortraitUrl);
        // The default portrait drawable is shown until the image from headPortraitUrl has loaded.
        glideRequestBuilder.placeholder(R.drawable.default_head_portrait);
        glideRequestBuilder.into(ivHeadPortrait);
    }

    @Override
    public void initParams(Bundle bundle) {
        // TakePhoto restores any saved state from the bundle before the layout is set; this call
        // also creates the instance the sheet listener uses.
        getTakePhoto().onCreate(bundle);
        setContentView(R.layout.activity_person_head_portrait);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void modifyHeadPortrait(NameEvent nameEvent) {
        // Null events and events with an empty name are ignored, which leaves the current portrait
        // in place.
        if (nameEvent != null) {
            if (TextUtils.isEmpty(nameEvent.getName())) {
                return;
            }

            // In this class the event's name carries an image path, as posted after a successful
            // upload in takeSuccess.
            headPortraitUrl = nameEvent.getName();

            // 修改头像
            GlideRequestHelper.with(this).load(headPortraitUrl).into(ivHeadPortrait);
        }
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TakePhoto gets the capture, pick or crop result first, and then the base activity sees
        // the same result.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @OnClick(R.id.tv_menu)
    public void onIvMenuClick() {
        // The sheet and its listener are built only on the first tap; later taps just show the
        // saved sheet.
        if (actionSheet == null) {
            com.orhanobut.dialogplus.DialogPlusBuilder builder = DialogPlus.newDialog(this);
            builder.setContentHolder(new ViewHolder(R.layout.dialog_head_portrait_select));
            builder.setGravity(Gravity.BOTTOM);
            builder.setCancelable(true);
            // Every button in the sheet goes through this listener, cancel included. So the photo
            // config, file path and TakePhoto settings below are prepared even when the user
            // cancels.
            builder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(DialogPlus dialog, View contentView) {
                    if (photoConfig == null) {
                        initPhotoConfig();
                    }
                    // 创建图片存放路径的文件目录
                    File file = new File(PathUtils.getInternalAppFilesPath() + "/image/" + System.currentTimeMillis() + "headPortrait.jpg");
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    // 获得图片的uri
                    Uri imageUri = Uri.fromFile(file);

                    // 压缩
                    configCompress(takePhoto);
                    // 更多的tp设置
                    configTakePhotoOptions(takePhoto);

                    // The compress and option settings were applied just above, so every capture
                    // or pick path below uses them.
                    switch (contentView.getId()) {
                        case R.id.btn_take_photo:
                            // 拍照
                            actionSheet.dismiss();
                            // The default config has crop turned on, so capture goes through
                            // onPickFromCaptureWithCrop with the fixed-size crop options.
                            if (photoConfig.getCropConfig().isEnableCrop()) {
                                // 开启裁剪
                                takePhoto.onPickFromCaptureWithCrop(imageUri, buildCropOptions());
                            } else {
                                takePhoto.onPickFromCapture(imageUri);
                            }
                            break;
                        case R.id.btn_select_photo:
                            // 选择系统相册或者相册
                            actionSheet.dismiss();
                            // A count above 1 takes the multi-pick calls and returns early; a
                            // count of 1 or less falls through to the single-pick branches below.
                            int pickCount = photoConfig.getPickConfig().getMaxPickCount();
                            if (pickCount > 1) {
                                // 如果选择了多张
                                if (photoConfig.getCropConfig().isEnableCrop()) {
                                    // 开启裁剪
                                    takePhoto.onPickMultipleWithCrop(pickCount, buildCropOptions());
                                } else {
                                    takePhoto.onPickMultiple(pickCount);
                                }
                                // Returns straight from the click handler, skipping the
                                // single-pick branches.
                                return;
                            }

                            // 获取单张照片
                            if (photoConfig.getPickConfig().getPickFrom() == 0) {
                                // 拿系统相册
                                if (photoConfig.getCropConfig().isEnableCrop()) {
                                    // 开启裁剪
                                    takePhoto.onPickFromGalleryWithCrop(imageUri, buildCropOptions());
                                } else {
                                    takePhoto.onPickFromGallery();
                                }
                            } else {
                                // 拿独立相册
                                if (photoConfig.getCropConfig().isEnableCrop()) {
                                    // 开启裁剪
                                    takePhoto.onPickFromDocumentsWithCrop(imageUri, buildCropOptions());
                                } else {
                                    takePhoto.onPickFromDocuments();
                                }
                            }
                            break;
                        // Cancel only closes the sheet; the config and TakePhoto settings applied
                        // above stay in place.
                        case R.id.btn_cancle:
                            actionSheet.dismiss();
                            break;
                    }
                }
            });
            actionSheet = builder.create();
        }

        actionSheet.show();
    }

    /**
     * 配置压缩流程 未开启压缩时不使用压缩
     */
    private void configCompress(TakePhoto takePhoto) {
        // With compression off, TakePhoto is told to skip it, and none of the size limits are
        // read.
        if (!photoConfig.getCompressConfig().isEnableCompress()) {
            takePhoto.onEnableCompress(null, false);
            return;
        }

        int maxSize = photoConfig.getCompressConfig().getMaxSize();
        int width = photoConfig.getCompressConfig().getMaxWidth();
        int height = photoConfig.getCompressConfig().getMaxHeight();
        boolean showProgressBar = photoConfig.getCompressConfig().isShowProgress();
        boolean enableRawFile = photoConfig.isEnableReserveRaw();
        CompressConfig config;
        // The TakePhoto compressor takes one maximum pixel value, the larger of the two sides:
        // width 720 and height 1280 give 1280. The Luban path keeps width and height separate, and
        // reserve-raw is set on the built config.
        if (photoConfig.getCompressConfig().getCompressTool() == PhotoCompressTool.PhotoCompressByTakePhoto) {
            config = new CompressConfig.Builder().setMaxSize(maxSize).setMaxPixel(width >= height ? width : height).enableReserveRaw(enableRawFile).create();
        } else {
            LubanOptions option = new LubanOptions.Builder().setMaxHeight(height).setMaxWidth(width).setMaxSize(maxSize).create();
            config = CompressConfig.ofLuban(option);
            config.enableReserveRaw(enableRawFile);
        }

        // The progress flag from the compress config decides whether TakePhoto shows progress
        // while it compresses.
        takePhoto.onEnableCompress(config, showProgressBar);
    }

    /**
     * 配置 TakePhoto 选项
     */
    private void configTakePhotoOptions(TakePhoto takePhoto) {
        // Options the config does not enable are left at the builder's defaults rather than being
        // set to false.
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        if (photoConfig.getPickConfig().isWithOwnGallery()) {
            // 使用TakePhoto自带相册
            builder.setWithOwnGallery(true);
        }

        if (photoConfig.isCorrectImage()) {
            // 纠正拍照的照片旋转角度
            builder.setCorrectImage(true);
        }

        takePhoto.setTakePhotoOptions(builder.create());
    }

    /**
     * 敲定图片的裁剪配置 未开启裁剪时返回null
     */
    private CropOptions buildCropOptions() {
        // Both callers check that crop is enabled before calling, so this null return only guards
        // direct use.
        if (!photoConfig.getCropConfig().isEnableCrop()) {
            return null;
        }

        int height = photoConfig.getCropConfig().getHeight();
        int width = photoConfig.getCropConfig().getWidth();
        boolean withOwnCrop = photoConfig.getCropConfig().getCropTool() == PhotoCropTool.CropToolByTakePhotoTool;

        CropOptions.Builder builder = new CropOptions.Builder();
        // Proportion mode passes width and height as an aspect ratio, for example 1 by 1. Size
        // mode passes them as output pixels, which with initPhotoConfig is 360dp converted to
        // pixels on both sides.
        if (photoConfig.getCropConfig().getCropTypeGist() == PhotoCropTypeGist.CropByProportion) {
            // 按照宽、高比例设置裁剪
            builder.setAspectX(width).setAspectY(height);
        } else {
            // 按照宽、高像素设置裁剪
            builder.setOutputX(width).setOutputY(height);
        }

        // This is true only when the crop tool is the TakePhoto one, which is the tool
        // initPhotoConfig selects.
        builder.setWithOwnCrop(withOwnCrop);
        return builder.create();
    }

    private void initPhotoConfig() {
        // Fixed settings: crop is on with the TakePhoto tool in size mode and both sides set to
        // 360dp in pixels, and compression is on with the Luban tool.
        PhotoCropConfig takePhotoConfig = new PhotoCropConfig(true, PhotoCropTool.CropToolByTakePhotoTool, PhotoCropTypeGist.CropBySize,
                com.blankj.utilcode.util.ConvertUtils.dp2px(360f), com.blankj.utilcode.util.ConvertUtils.dp2px(360f));
        PhotoCompressConfig photoCompressConfig = new PhotoCompressConfig(true, false, PhotoCompressTool.PhotoCompressByLuBan,
                200 * 1024, com.blankj.utilcode.util.ConvertUtils.dp2px(360f), com.blankj.utilcode.util.ConvertUtils.dp2px(360f));
        PhotoPickConfig photoPickConfig = new PhotoPickConfig(true, 1, 0);
        photoConfig = new PhotoConfig(takePhotoConfig, photoCompressConfig, photoPickConfig, true, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The invokeParam saved in invoke is handed back here, so the pending TakePhoto call can
        // be resolved with the user's answer.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @Override
    public void takeSuccess(TResult result) {
        // A null result, or a result without an image, ends here without any display or upload.
        if (result == null || result.getImage() == null) {
            return;
        }

        // The compressed file is used when TakePhoto produced one; otherwise the original path is
        // used.
        final boolean hasAlterPath = !TextUtils.isEmpty(result.getImage().getCompressPath());
        TImage image = result.getImage();
        final String filePath = hasAlterPath ? image.getCompressPath() : image.getOriginalPath();
        // Showing the bitmap and starting the upload are both posted to the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.e(tag, filePath + "=====filePath");
                // The local file is shown at once, before the upload finishes.
                ivHeadPortrait.setImageBitmap(ImageUtils.getBitmap(filePath));

                // 调用修改头像接口
                ApiClient.uploadHeadPortrait(filePath, new DefaultHttpRequest(null, PersonHeadPortraitActivity.this) {
                    @Override
                    public void onSuccess(Object data) {
                        // Posts the local file path, not a server URL, as the new portrait. This
                        // activity's own subscriber then loads that path, and any other NameEvent
                        // subscriber receives it too.
                        EventBus.getDefault().post(new NameEvent(filePath));
                    }
                });
            }
        });
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Failures are only logged, and the portrait is left as it was; a null result is logged as
        // an empty string.
        Logger.error(tag, "takeFail:" + ((result == null) ? "" : result.toString())
                + "==" + msg);
    }

    @Override
    public void takeCancel() {
        // A cancelled pick is logged with the user_cancel text, and nothing else changes.
        Logger.error(tag, getResources().getString(R.string.user_cancel));
    }
}
