/*
 * Delayed task that, after a failed reset-command send, asks the resetter to fetch the lock's new
 * key.
 */
package cn.lorbevio.locker.addlock;

class FailRetry implements Runnable {

    final ResetCmdCallback owner;

    FailRetry(ResetCmdCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.resetter.fetchNewKey(owner.lock);
    }
}
