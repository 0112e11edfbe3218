/*
 * Lists the door cards of the current lock, fetching them from the server each time the screen
 * resumes, and starts the add and detail flows. Loaded cards are copied into the list the adapter
 * was built on. Their count decides which one of three panels is shown (list, empty or error) and
 * enforces the limit of 10 on the menu add icon. Tapping a card opens DoorCardDetailsActivity with
 * the card as the "doorCard" extra. Adding a card goes to a manual number screen for one lock type
 * and to a swipe screen for the others.
 */
package cn.lorbevio.locker.mvp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.lorbevio.locker.R;
import cn.lorbevio.locker.bean.Lock;
import cn.lorbevio.locker.bean.result.DoorCardResult;
import cn.lorbevio.locker.net.cache.LockManager;
import cn.lorbevio.locker.enums.PageState;
import cn.lorbevio.locker.interfaces.DoorCardClickListener;
import cn.lorbevio.locker.mvp.ui.adapter.DoorCardAdapter;
import cn.lorbevio.locker.mvp.ui.base.BaseActivity;
import cn.lorbevio.locker.net.api.LockDeviceRequest;
import cn.lorbevio.locker.net.callback.DefaultHttpRequest;
import cn.lorbevio.locker.old.Constants;
import cn.lorbevio.locker.utils.ToastUtils2;

import com.blankj.utilcode.util.ActivityUtils;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class DoorCardListActivity extends BaseActivity {
  @BindView(R.id.rv_door_card_list)
  RecyclerView doorCardRecyclerView;
  @BindView(R.id.layout_no_card)
  RelativeLayout mNoCardLayout;
  @BindView(R.id.layout_get_card_fail)
  ConstraintLayout mGetCardFailLayout;

  private DoorCardAdapter adapter;

  /**
   * This is the same instance the adapter holds, so it is cleared and refilled in place, never
   * replaced.
   */
  private List<DoorCardResult> doorCards = new ArrayList<>();
  /**
   * Size of the last list that loaded; it is set to 0 on error code U08049 and left as it was on
   * other errors.
   */
  private int doorCardCount;
  private Lock lock;

  /**
   * Only the first request lets the base onStart run; the flag is cleared right after.
   */
  private boolean firstLoad = true;

  @OnClick(R.id.tv_add_card)
  public void addCard() {
    if (lock.getLockType() == Constants.LOCKER_TYPE_F0) {// 该类型的锁需手动输入卡号添加
      ActivityUtils.startActivity(this, DoorCardAddInputNumActivity.class);
    } else {
      Intent intent = new Intent(this, DoorCardAddSwipeActivity.class);
      // The current card count is passed under the extra key "doorCard".
      intent.putExtra("doorCard", doorCardCount);
      startActivity(intent);
    }
  }

  @Override
  public void initViews() {
    setMenuIcon(R.drawable.add);
    // The lock is read once here, before any tap can use it.
    lock = LockManager.getCurrentLock();

    mNoCardLayout.setVisibility(View.GONE);
    mGetCardFailLayout.setVisibility(View.GONE);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    // The adapter is built on doorCards, so later notifyDataSetChanged calls pick up the refilled
    // list.
    adapter = new DoorCardAdapter(doorCards);
    doorCardRecyclerView.setLayoutManager(layoutManager);
    doorCardRecyclerView.setAdapter(adapter);

    adapter.setOnCardClickListener(new DoorCardClickListener() {
      @Override
      public void onCardClick(DoorCardResult doorCard) {
        Intent intent = new Intent(DoorCardListActivity.this, DoorCardDetailsActivity.class);
        intent.putExtra("doorCard", doorCard);
        DoorCardListActivity.this.startActivity(intent);
      }
    });
  }

  @Override
  public void initParams(Bundle bundle) {
    setContentView(R.layout.activity_door_card_list);
  }

  @Override
  public String getTitleText() {
    return getString(R.string.music_kind);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads on every resume, so renames and deletes made on other screens appear when the user
    // returns.
    loadDoorCards();
  }

  @Override
  public void onMenuIconClick(ImageView imageView) {
    super.onMenuIconClick(imageView);
    // Example: with 10 cards loaded, a toast is shown and no screen opens; with 9, addCard runs.
    if (doorCardCount >= 10) {
      ToastUtils2.showShortResId(R.string.lockt_max_door_card);
      return;
    }
    addCard();
  }

  @OnClick(R.id.layout_get_card_fail)
  public void reGetCardList() {
    loadDoorCards();
  }

  private void loadDoorCards() {
    // The lock id comes from LockManager again, not from the lock field.
    LockDeviceRequest.getDeviceList(LockManager.getCurrentLock().getLockId(), new DefaultHttpRequest<DoorCardResult>(DoorCardResult.class, this) {
      @Override
      public void onSuccess(DoorCardResult result) {
      }

      @Override
      public void onStart(Disposable result) {
        if (firstLoad) {
          super.onStart(result);
        }
        firstLoad = false;
      }

      @Override
      public void onSuccess(List<DoorCardResult> cardReturns) {
        DoorCardListActivity.this.hideLoading();
        // A null list hides the loader and leaves the list, the count and the panels unchanged.
        if (cardReturns == null) {
          return;
        }
        doorCards.clear();
        doorCards.addAll(cardReturns);
        // The count is refreshed before it is used to pick the panel and for the limit check.
        doorCardCount = doorCards.size();

        adapter.notifyDataSetChanged();

        // Example: an empty list shows the empty panel; three cards show the list.
        showPageState(doorCardCount > 0 ? PageState.SHOW_LIST_PAGE : PageState.SHOW_EMPTY_PAGE);
      }

      @Override
      public void onError(String code, String message) {
        DoorCardListActivity.this.hideLoading();
        // Code U08049 is handled as "no cards": the empty panel is shown and the count reset to 0.
        // Any other code shows the retry panel.
        if ("U08049".equals(code)) {
          showPageState(PageState.SHOW_EMPTY_PAGE);
          doorCardCount = 0;
        } else {
          showPageState(PageState.SHOW_ERROR_PAGE);
        }
      }
    });
  }

  private void showPageState(PageState state) {
    // Each named state shows exactly one panel and hides the other two; the default case hides all
    // three.
    switch (state) {
      case SHOW_LIST_PAGE:
        doorCardRecyclerView.setVisibility(View.VISIBLE);
        mGetCardFailLayout.setVisibility(View.GONE);
        mNoCardLayout.setVisibility(View.GONE);
        break;
      case SHOW_EMPTY_PAGE:
        mNoCardLayout.setVisibility(View.VISIBLE);
        mGetCardFailLayout.setVisibility(View.GONE);
        doorCardRecyclerView.setVisibility(View.GONE);
        break;
      case SHOW_ERROR_PAGE:
        mGetCardFailLayout.setVisibility(View.VISIBLE);
        mNoCardLayout.setVisibility(View.GONE);
        doorCardRecyclerView.setVisibility(View.GONE);
        break;
      default:
        doorCardRecyclerView.setVisibility(View.GONE);
        mGetCardFailLayout.setVisibility(View.GONE);
        mNoCardLayout.setVisibility(View.GONE);
        break;
    }
  }
}
