/*
 * One-time retry scheduled by FetchKeyCallback: it fetches the key again and sets retried, so a
 * further failure is reported instead of retried.
 */
package cn.lorbevio.locker.addlock;

class RetryFetchTask implements Runnable {

    final FetchKeyCallback owner;

    RetryFetchTask(FetchKeyCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.resetter.fetchNewKey(owner.lock);
        owner.resetter.retried = true;
    }
}
