/*
 * Subclass of the newble MainActivity that adds no members of its own.
 */
package cn.lorbevio.locker.first.locker;

import cn.lorbevio.locker.newble.MainActivity;

public class LockerBleMainActivity extends MainActivity {

}
