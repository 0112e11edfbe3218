/*
 * Screen for filing a lock repair report: the user picks a lock type from a spinner, enters a lock
 * number, a phone number and a description of at least 10 characters, and may attach up to two
 * photos from the camera or the gallery. initParams sets up the TakePhoto helper before the layout
 * is set, and initViews then fills the spinner and the image strip. Photo results come in through
 * takeSuccess and are inserted into imageItems in front of the trailing add tile. On confirm,
 * checkInput tests the fields in a fixed order, and submitFeedback uploads the fields with every
 * attached photo file, replacing the form with a success panel when the request succeeds.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.net.api.UserRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.config.LockTypes;
import cn.lorbevio.locker.config.PhotoCompressConfig;
import cn.lorbevio.locker.config.PhotoConfig;
import cn.lorbevio.locker.config.PhotoPickConfig;
import cn.lorbevio.locker.enums.photos.PhotoCompressTool;
import cn.lorbevio.locker.mvp.ui.adapter.AddImageAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.ClearEditText;
import cn.lorbevio.locker.utils.EditTextUtils;
import cn.lorbevio.locker.utils.RegexUtils;
import cn.lorbevio.locker.utils.ToastUtils2;
import cn.lorbevio.locker.utils.log.Logger;

import com.blankj.utilcode.util.PathUtils;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.compress.CompressConfig;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 反馈问题页面
 */

public class LockRepairReportActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener{

    /**
     * Type ids offered in the spinner, in display order; each one's name comes from
     * LockTypes.getTypeName, and initTypeItems appends an extra entry with id 0 after them.
     */
    private static final List<Integer> repairTypeIds = Arrays.asList(64,
            16,
            21,
            22,
            24,
            23,
            3,
            1);

    @BindView(R.id.spinner)
    MaterialSpinner mSpinner;
    @BindView(R.id.et_lock_type)
    ClearEditText mEtLockType;
    @BindView(R.id.et_lock_no)
    ClearEditText mCEtLockNo;
    @BindView(R.id.et_lock_phone)
    ClearEditText mEtLockPhone;
    @BindView(R.id.et_contents)
    EditText mEtContents;
    @BindView(R.id.tv_word_size)
    TextView mTvWordSize;
    @BindView(R.id.rv_images)
    RecyclerView mRecyclerView;
    @BindView(R.id.view_feed_back_success)
    View mViewFeedBackSuccess;
    @BindView(R.id.view_data)
    View mViewData;
    @BindView(R.id.rl_feedback_content)
    RelativeLayout rlFeedbackContent;

    /**
     * Type id of the current spinner choice; -1 means nothing is chosen yet, which checkInput
     * rejects, and 0 means the manual entry option whose model is typed into mEtLockType.
     */
    private int selectedType = -1;
    /**
     * Set by getTakePhoto, which initParams calls; the photo sheet's click handler uses this field
     * directly rather than through the getter.
     */
    private TakePhoto takePhoto;
    /**
     * Bottom sheet built on the first showPhotoSheet call and reused on later calls.
     */
    private DialogPlus photoDialog;
    private AddImageAdapter imageAdapter;
    /**
     * Backing list for the image strip: type 2 items are attached photos, and the add tile (type
     * 1) sits at the end while fewer than two photos are attached.
     */
    private List<AddImageAdapter.ImageItem> imageItems = new ArrayList<>();
    /**
     * Placeholder tile with a null path; imageItems.contains(addItem) is how the code tells
     * whether another photo may be added.
     */
    private AddImageAdapter.ImageItem addItem = new AddImageAdapter.ImageItem(null, 1);
    private List<RepairTypeItem> typeItems = new ArrayList<>();
    /**
     * Built lazily by initTakeOptions on the first sheet click; configCompress and configOptions
     * both read it.
     */
    private PhotoConfig takeOptions;
    /**
     * Kept when the permission check answers WAIT, so onRequestPermissionsResult can hand it to
     * PermissionManager.handlePermissionsResult.
     */
    private InvokeParam invokeParam;

    /**
     * Bound to the back icon; it closes the screen whether or not a report was sent.
     */
    @OnClick(R.id.iv_back)
    public void backWhenFeedBackSuc() {
        finish();
    }

    //配置压缩参数
    private void configCompress(TakePhoto takePhoto) {
        // With compression off, TakePhoto gets a null config and no progress display, and the size
        // limits below are never read.
        if (!takeOptions.getCompressConfig().isEnableCompress()) {
            takePhoto.onEnableCompress(null, false);
            return;
        }
        int maxSize = takeOptions.getCompressConfig().getMaxSize();
        int maxWidth = takeOptions.getCompressConfig().getMaxWidth();
        int maxHeight = takeOptions.getCompressConfig().getMaxHeight();
        boolean showProgressBar = takeOptions.getCompressConfig().isShowProgress();
        boolean enableRawFile = takeOptions.isEnableReserveRaw();
        CompressConfig config;
        if (takeOptions.getCompressConfig().getCompressTool() == PhotoCompressTool.PhotoCompressByTakePhoto) {  //采用TakePhoto方法压缩
            // TakePhoto's own compressor takes a single pixel limit, so the larger bound is used;
            // for example, width 1280 and height 960 give 1280.
            config = new CompressConfig.Builder()
                    .setMaxSize(maxSize)
                    .setMaxPixel(maxWidth >= maxHeight ? maxWidth : maxHeight)
                    .enableReserveRaw(enableRawFile)
                    .create();
        } else {  //采用鲁班压缩
            // The Luban path keeps width and height as separate limits, and reserve-raw is set on
            // the resulting config instead of on the Luban options.
            LubanOptions option = new LubanOptions.Builder()
                    .setMaxHeight(maxHeight)
                    .setMaxWidth(maxWidth)
                    .setMaxSize(maxSize)
                    .create();
            config = CompressConfig.ofLuban(option);
            config.enableReserveRaw(enableRawFile);
        }
        takePhoto.onEnableCompress(config, showProgressBar);
    }

    //配置拍照参数
    private void configOptions(TakePhoto takePhoto) {
        // Only flags that are switched on are set, so the builder's defaults apply to the rest.
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        if (takeOptions.getPickConfig().isWithOwnGallery()) {  //使用TakePhoto自带相册
            builder.setWithOwnGallery(true);
        }

        if (takeOptions.isCorrectImage()) {  //纠正拍照的照片旋转角度
            builder.setCorrectImage(true);
        }
        takePhoto.setTakePhotoOptions(builder.create());
    }

    @OnClick(R.id.btn_confirm)
    public void confirmFeedback() {
        // checkInput has already shown a toast for the first failing field, so this method only
        // returns.
        if (!checkInput()) {
            return;
        }
        submitFeedback();
    }

    /**
     * 提交反馈数据
     */
    private void submitFeedback() {
        // type is sent as the numeric id string; typeName is filled only for option 0, so a listed
        // type sends an empty name.
        String type = String.valueOf(selectedType);
        String typeName = "";
        if (selectedType == 0) {
            typeName = mEtLockType.getText().toString();
        }
        String lockNo = mCEtLockNo.getText().toString();
        String lockPhone = mEtLockPhone.getText().toString();
        String content = mEtContents.getText().toString();
        List<File> fileList = new ArrayList<>();
        // Only type 2 items become upload files; the add tile, whose path is null, is skipped.
        for (AddImageAdapter.ImageItem item : imageItems) {
            if (item.getItemType() == 2) {
                fileList.add(new File(item.getPath()));
            }
        }

        // Only onSuccess is overridden here, so any handling of a failed request comes from
        // DefaultHttpRequest.
        UserRequest.uploadRepairRequest(type, typeName, lockNo, lockPhone, content, fileList, new DefaultHttpRequest<Object>(Object.class, this) {
            @Override
            public void onSuccess(Object result) {
                showSubmitSuccess();
            }
        });
    }

    /**
     * 提交成功标志显示
     */
    private void showSubmitSuccess() {
        // The form is swapped for the success panel, but the activity stays open until the back
        // icon is tapped.
        mViewFeedBackSuccess.setVisibility(View.VISIBLE);
        mViewData.setVisibility(View.GONE);
    }

    /**
     * Lazily wraps a TakePhotoImpl in TakePhotoInvocationHandler, which sends permission checks
     * through invoke below; this activity serves as both its context and its result listener.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // Asks PermissionManager whether the method about to run needs runtime permissions; on
        // WAIT the call is kept for onRequestPermissionsResult, and every result is returned to
        // the handler.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    private void initTypeItems() {
        for (Integer typeId :
                repairTypeIds) {
            RepairTypeItem typeItem = new RepairTypeItem();
            typeItem.typeId = typeId;
            typeItem.typeName = LockTypes.getTypeName(typeId);
            typeItems.add(typeItem);
        }
        // 类型 0 表示“其他”，需手动输入型号
        RepairTypeItem typeItem = new RepairTypeItem();
        // checkInput and submitFeedback test selectedType against this 0 to decide whether
        // mEtLockType is read.
        typeItem.typeId = 0;
        typeItem.typeName = "其他";
        typeItems.add(typeItem);
    }

    @Override
    public void initViews() {
        // Pan mode keeps the focused field visible above the keyboard by shifting the window
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        initSpinner();

        initImageList();

        mCEtLockNo.getEtInput().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // 设置其他选项中锁型号输入的字数限制
        mEtLockType.getEtInput().setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), EditTextUtils.asciiFilter});

        // Only digits and '.' can be typed here, and checkInput still runs RegexUtils.isNumeric on
        // the result.
        mCEtLockNo.getEtInput().setKeyListener(DigitsKeyListener.getInstance("0123456789."));

        // 初始化自动填写的手机号
        String lockPhone = LockManager.getPhone();
        // The stored phone is filled in only when one exists; otherwise the field stays empty.
        if (!TextUtils.isEmpty(lockPhone)) {
            mEtLockPhone.setText(lockPhone);
        }

        mEtContents.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.debug(tag, "beforeTextChanged count = " + count);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.debug(tag, "onTextChanged count = " + count );
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the current length over 500; for example, 37 characters give
                // 37/500, and an emptied field shows 0/500.
                if (!TextUtils.isEmpty(s)) {
                    Logger.debug(tag, "afterTextChanged s = " + s );
                    mTvWordSize.setText(s.length() + "/500");
                } else {
                    Logger.debug(tag, "afterTextChanged s = " + s );
                    mTvWordSize.setText("0/500");
                }
            }
        });
    }

    @Override
    public void initParams(Bundle savedInstanceState) {
        // TakePhoto restores its saved state before the layout is set; this call also creates the
        // takePhoto field that the photo sheet uses.
        getTakePhoto().onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_repair_report);
    }

    private void initSpinner() {
        initTypeItems();
        // Divider one pixel high between the dropdown rows.
        mSpinner.getListView().setDivider(new ColorDrawable(0xfff4f4f4));
        mSpinner.getListView().setDividerHeight(1);
        // Each RepairTypeItem's toString returns its typeName, which is the text the list shows.
        mSpinner.setItems(typeItems);
        mSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<RepairTypeItem>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, RepairTypeItem item) {
                Logger.debug(tag, "onItemSelected position = " + position + " itemName = " + item.typeName + " itemType = "+ item.typeId);
                // Option 0 reveals the manual model field and any other option hides it; text left
                // in the hidden field is ignored by submitFeedback.
                selectedType = item.typeId;
                mEtLockType.setVisibility(item.typeId == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void initImageList() {
        // The add tile is the only item at start, so the strip first shows just the add button.
        imageItems.add(addItem);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        imageAdapter = new AddImageAdapter(imageItems);
        mRecyclerView.setAdapter(imageAdapter);
        imageAdapter.setActionListener(new AddImageAdapter.OnImageActionListener() {
            @Override
            public void onAdd() {
                // The picker opens only while the add tile is present, which means fewer than two
                // photos are attached.
                if (imageItems.contains(addItem)) {
                    showPhotoSheet();
                }
            }

            @Override
            public void onDelete() {
                // Nothing is removed here; the handler only puts the add tile back once the list
                // has dropped below two items without it. For example, [p1, p2] after a delete
                // becomes [p1], which turns into [p1, add].
                if (imageItems.size() < 2 && !imageItems.contains(addItem)) {
                    imageItems.add(addItem);
                }
                imageAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initTakeOptions() {
        // Fixed settings that select the Luban compressor; they are built once, on the first sheet
        // click.
        PhotoCompressConfig compressConfig = new PhotoCompressConfig(true, false, PhotoCompressTool.PhotoCompressByLuBan, 204800, 0, 0);
        PhotoPickConfig pickConfig = new PhotoPickConfig(true, 1, 0);
        takeOptions = new PhotoConfig(null, compressConfig, pickConfig, true, true);
    }

    private boolean checkInput() {
        String error = null;
        // Checks run in this order and only the first failure is reported, so a missing type, for
        // example, hides every later problem.
        if (selectedType == -1) {
            error = "请选择门锁型号";
        } else if (TextUtils.isEmpty(mCEtLockNo.getText())) {
            error = "请输入门锁编号";
        } else if (TextUtils.isEmpty(mEtLockPhone.getText())) {
            error = "请输入手机号";
        } else if (TextUtils.isEmpty(mEtContents.getText()) || mEtContents.getText().length() < 10) {
            error = "请输入不少于10字的反馈内容";
        }

        else if (selectedType == 0 && TextUtils.isEmpty(mEtLockType.getText())) {
            error = "请输入门锁型号";
        }

        else if (!RegexUtils.isAlphaNumeric(selectedType == 0 ? mEtLockType.getText().toString() : String.valueOf(selectedType))) {
            error = "门锁型号不能包含特殊字符";
        } else if (!RegexUtils.isNumeric(mCEtLockNo.getText().toString())) {
            error = "门锁编号不能包含特殊字符";
        }

        else if (!com.blankj.utilcode.util.RegexUtils.isMobileExact(mEtLockPhone.getText().toString())) {
            error = "请输入正确手机号";
        }

        // error stays null only when every check passes.
        if (!TextUtils.isEmpty(error)) {
            ToastUtils2.showShortToast(error);
            return false;
        }

        return true;
    }

    //底部选择照片底部对话框
    public void showPhotoSheet() {
        // The dialog is built on first use; later calls only show the cached one.
        if (photoDialog == null) {
            DialogPlusBuilder builder = DialogPlus.newDialog(this);
            builder.setContentHolder(new ViewHolder(R.layout.layout_photo_alert_dialog_content));
            builder.setGravity(Gravity.BOTTOM);
            builder.setCancelable(true);
            builder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(DialogPlus dialog, View view) {
                    // Options are built on the first click instead of at startup.
                    if (takeOptions == null) {
                        initTakeOptions();
                    }

                    // Every click, including gallery and cancel, names a new time-stamped file in
                    // the app's internal image folder and creates the folder if needed; only
                    // camera capture uses it.
                    File imgFile = new File(PathUtils.getInternalAppFilesPath() + "/image/" + System.currentTimeMillis() +"_feedback.jpg");
                    if(!imgFile.getParentFile().exists()){
                        imgFile.getParentFile().mkdirs();
                    }
                    Uri imageUri = Uri.fromFile(imgFile);
                    // 压缩
                    configCompress(takePhoto);
                    // 拍照
                    configOptions(takePhoto);
                    switch (view.getId()) {
                        case R.id.btn_photo_item1:  //拍照
                            photoDialog.dismiss();
                            // The camera writes to imageUri, and the result comes back through
                            // onActivityResult to takeSuccess.
                            takePhoto.onPickFromCapture(imageUri);
                            break;
                        case R.id.btn_photo_item2:  //从相册选择
                            photoDialog.dismiss();
                            if (imageItems == null || imageItems.size() == 0) {
                                return;
                            }
                            // Free slots equal 2 minus the attached photos; for example, one photo
                            // leaves 1, and two leave 0, which returns without opening a picker.
                            int count = 0;
                            for (AddImageAdapter.ImageItem item :
                                    imageItems) {
                                if (item.getItemType() == 2) {
                                    count++;
                                }
                            }
                            count = 2 - count;
                            if (count == 0) {
                                return;
                            }

                            // Two free slots open the multi-pick screen for two images. One free
                            // slot picks a single image from the system gallery when pickFrom is
                            // 0, and from the documents picker otherwise.
                            if (count > 1) { //允许多选,显示多选图片界面
                                takePhoto.onPickMultiple(count);
                            } else if (takeOptions.getPickConfig().getPickFrom() == 0) {  //使用系统相册
                                takePhoto.onPickFromGallery();
                            } else {                //使用文件作为相册
                                takePhoto.onPickFromDocuments();
                            }
                            break;
                        case R.id.btn_photo_item3:  //取消
                            photoDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
            photoDialog = builder.create();
        }
        photoDialog.show();
    }

    @Override
    public String getTitleText() {
        return this.getString(R.string.feedback_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TakePhoto sees the result first, so camera and gallery returns reach takeSuccess,
        // takeFail or takeCancel.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission outcome goes to PermissionManager together with the invokeParam saved in
        // invoke and this activity as listener.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TakePhoto stores its pending state so initParams can restore it after the activity is
        // recreated.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void takeCancel() {
        // A cancelled pick is only logged; the user sees nothing.
        Logger.error(tag, getResources().getString(R.string.take_photo_cancel));
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Failures are only logged, with an empty string in place of a null result.
        Logger.error(tag, "takeFail:" + (result == null? "":result.toString()) + "==" + msg);
    }

    @Override
    public void takeSuccess(final TResult result) {
        Logger.debug(tag, " takeSuccess result = " + result);
        // A null or empty result leaves the list unchanged.
        if (result == null || result.getImages() == null || result.getImages().size() == 0) {
            return;
        }
        // List changes and the adapter refresh are run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (TImage image :
                        result.getImages()) {
                    String filePath;
                    // The compressed file is preferred, and the original path is used when no
                    // compressed path is set.
                    if (!TextUtils.isEmpty(image.getCompressPath())) {
                        filePath = image.getCompressPath();
                    } else {
                        filePath = image.getOriginalPath();
                    }
                    AddImageAdapter.ImageItem item = new AddImageAdapter.ImageItem(filePath, 2);
                    // Each photo goes just before the last item, the add tile, so [add] becomes
                    // [p1, add] and then [p1, p2, add]. At three items, index 2 (the add tile) is
                    // dropped, which blocks further adds until a delete restores it.
                    if (imageItems.size() >= 1) {
                        imageItems.add(imageItems.size() - 1, item);
                    } else {
                        imageItems.add(0, item);
                    }
                    if (imageItems.size() ==3) {
                        imageItems.remove(2);
                    }
                    // 添加完图片后刷新界面
                    imageAdapter.notifyDataSetChanged();
                    Logger.debug(tag, " takeSuccess filePath = " + filePath);
                }
            }
        });
    }

    /**
     * Spinner entry pairing a type id with its display name; toString supplies the shown text.
     */
    private class RepairTypeItem {
        int typeId;
        String typeName;

        @Override
        public String toString() {
            return typeName;
        }
    }
}
