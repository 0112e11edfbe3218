/*
 * Inherits all of LockerListActivity's behaviour unchanged and adds no members.
 */
package cn.lorbevio.locker.first.locker;

public class LockerListActivityN extends LockerListActivity {
}
