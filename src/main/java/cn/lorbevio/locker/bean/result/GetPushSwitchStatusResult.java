/*
 * open_door_switch is an int and reads 0 when not set, so 0 cannot be told apart from a missing
 * value.
 */
package cn.lorbevio.locker.bean.result;

/**
 * Reply of lock/get_push_switch.do.
 */
public class GetPushSwitchStatusResult {

    private int open_door_switch;

    public int getOpen_door_switch() {
        return open_door_switch;
    }

    public void setOpen_door_switch(int open_door_switch) {
        this.open_door_switch = open_door_switch;
    }
}
