package cn.lorbevio.locker.net.api;

/**
 * A step tried up to totalTimes times: start runs it, retry runs it again until the tries are
 * used up, then onRetryOver is called.
 */
public abstract class RetryTask {

    private final int totalTimes;
    private int retryTimes;

    public RetryTask(int totalTimes) {
        this.totalTimes = totalTimes;
    }

    public abstract void execute();

    public abstract void onRetryOver();

    public void start() {
        retryTimes = 0;
        execute();
    }

    public void retry() {
        retryTimes++;
        if (retryTimes < totalTimes) {
            execute();
        } else {
            onRetryOver();
        }
    }

    public int getRetryTimes() {
        return retryTimes;
    }
}
