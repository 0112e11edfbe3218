/*
 * Shows one door card of the current lock and lets the user rename or delete it. initParams sets
 * the layout and reads the card from the "doorCard" extra before initViews fills in the name.
 * Delete runs through a confirmation dialog and then a DoorCardManager request, which reports back
 * through onSuccess and onFailure; both of these hide the loading indicator. Tapping the name row
 * opens DoorCardEditNameActivity, which closes this screen after a successful save.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bluetooth.BleManager;
import cn.lorbevio.locker.addlock.DoorCardManager;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.DoorCardResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.interfaces.AddCardCallback;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.mvp.widget.MessageDialog;
import cn.lorbevio.locker.utils.ToastUtils2;

public class DoorCardDetailsActivity extends BaseActivity implements AddCardCallback {

  /**
   * Null when the intent has no "doorCard" extra; initViews then shows an empty name.
   */
  private DoorCardResult doorCard;
  private Lock lock;
  @BindView(R.id.tv_card_name)
  TextView mCardNameTv;
  @BindView(R.id.layout_card_name)
  LinearLayout mCardNameLayout;
  @BindView(R.id.tv_delete_card)
  TextView mDeleteCardTv;

  @OnClick(R.id.tv_delete_card)
  void deleteCard() {
    showDeleteDialog();
  }

  private void showDeleteDialog() {
    MessageDialog.MessageDialogBuilder messageDialogBuilder = new MessageDialog.MessageDialogBuilder(this);
    messageDialogBuilder.setMessage(R.string.door_card_security);
    messageDialogBuilder.setPositiveText(R.string.confirm);
    messageDialogBuilder.setShowDivider();
    messageDialogBuilder.setPositiveListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Nothing is deleted until the user confirms in the dialog.
        doDeleteCard();
      }
    });
    MessageDialog messageDialog = messageDialogBuilder.build();
    messageDialog.show();
  }

  /**
   * The loading indicator stays up until onSuccess or onFailure hides it.
   */
  private void doDeleteCard() {
    showLoading("");
    // Passes the card name, an empty string as the third argument, and this activity as the
    // receiver of the result callbacks.
    DoorCardManager doorCardManager = new DoorCardManager(lock, doorCard.getName(), "", this);
    doorCardManager.deleteDoorCard(doorCard.getId());
  }

  /**
   * 解析intent中的数据
   */
  private void loadIntentData() {
    Intent intent = getIntent();
    doorCard = (DoorCardResult) intent.getSerializableExtra("doorCard");
    // The lock comes from LockManager and not from the intent.
    lock = LockManager.getCurrentLock();
  }

  @Override
  public void initViews() {
    mCardNameTv.setText(doorCard == null ? "" : doorCard.getName());
  }

  @Override
  public void initParams(Bundle bundle) {
    setContentView(R.layout.activity_door_card_details);
    loadIntentData();
  }

  @Override
  public String getTitleText() {
    return getString(R.string.door_card_details);
  }

  @Override
  protected void onDestroy() {
    // Disconnects Bluetooth from the lock, addressed by its MAC, when the screen is destroyed.
    BleManager.disconnect(lock.getMac());
    super.onDestroy();
  }

  @Override
  public void onSuccess(String lockId) {
    // A result can arrive after the screen has started closing; all UI work is skipped in that
    // case.
    if (isClosed()) {
      return;
    }
    ToastUtils2.showShortResId(R.string.door_card_setting_success);
    hideLoading();
    finish();
  }

  @Override
  public void onFailure(String message) {
    if (isClosed()) {
      return;
    }
    hideLoading();
    // An empty message only hides the loading indicator and shows no toast.
    if (!TextUtils.isEmpty(message)) {
      ToastUtils2.showShortToast(message);
    }
  }

  @OnClick(R.id.layout_card_name)
  void editPwdName() {
    Bundle bundle = new Bundle();
    // The card is nested in a bundle stored under "doorCardData", which is the layout that
    // DoorCardEditNameActivity.loadIntentData reads.
    bundle.putSerializable("doorCard", doorCard);
    Intent intent = new Intent();
    intent.putExtra("doorCardData", bundle);
    intent.setClass(this, DoorCardEditNameActivity.class);
    startActivity(intent);
  }
}
