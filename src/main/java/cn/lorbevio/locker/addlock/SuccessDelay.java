/*
 * Runs 15 seconds after a successful reset ack and asks the resetter to fetch the lock's new key.
 */
package cn.lorbevio.locker.addlock;

class SuccessDelay implements Runnable {
    final ResetCmdCallback owner;

    SuccessDelay(ResetCmdCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.resetter.fetchNewKey(owner.lock);
    }
}
