package cn.lorbevio.locker.first.locker;

import cn.lorbevio.locker.first.MainActivity;

/**
 * 场景设备主界面
 *
 */
public class LockerMainActivity extends MainActivity {
}
