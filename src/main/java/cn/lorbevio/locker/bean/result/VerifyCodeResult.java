package cn.lorbevio.locker.bean.result;

/**
 * Answer of common/sms/verify_code: flag is true when the SMS code is right.
 */
public class VerifyCodeResult {
    private boolean flag;

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
