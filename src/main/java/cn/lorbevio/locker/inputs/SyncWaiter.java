/*
 * All state lives in three fields guarded by this object's monitor. reset, signal and await do the
 * work, getResult and the message accessors read or write single fields, and the remaining public
 * methods forward to one of these. A signal stays recorded until the next reset, which lets await
 * return at once when the callback finished first.
 */
package cn.lorbevio.locker.inputs;

/**
 * Lets a worker thread wait for the result a callback reports: reset before sending, signal in the
 * callback, await in the worker. await returns 0 when signalled true, 1 on timeout, 2 when
 * signalled false; a signal that came before await counts. A message can travel with a failure.
 */
public class SyncWaiter {

    /**
     * Stays true after a signal until reset, so a late await still sees the result.
     */
    private boolean signalled;
    private boolean result;
    /**
     * Only setMessage and reset change it; signal leaves it alone, so a message may be set on
     * either side of the signal.
     */
    private String message;

    public synchronized void reset() {
        signalled = false;
        result = false;
        message = null;
    }

    public void prepare() {
        reset();
    }

    public void start() {
        reset();
    }

    public void begin() {
        reset();
    }

    public void init() {
        reset();
    }

    public synchronized void signal(boolean success) {
        signalled = true;
        result = success;
        // Wakes every waiting thread; each rechecks signalled in await's loop.
        notifyAll();
    }

    public void notifyResult(boolean success) {
        signal(success);
    }

    public void setResult(boolean success) {
        signal(success);
    }

    public void complete(boolean success) {
        signal(success);
    }

    public void done(boolean success) {
        signal(success);
    }

    public void setSignal(boolean success) {
        signal(success);
    }

    public synchronized int await(long timeoutMillis) {
        // A deadline is kept because wait can return early; for a 500 ms timeout woken at 200 ms
        // with no signal, the loop waits about 300 ms more.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!signalled) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                // A zero or negative timeout returns 1 at once unless a signal is already
                // recorded.
                return 1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the interruption is reported
                // as a timeout.
                Thread.currentThread().interrupt();
                return 1;
            }
        }
        // A second signal before await overwrites the first, so only the latest value decides.
        return result ? 0 : 2;
    }

    public int waitFor(long timeoutMillis) {
        return await(timeoutMillis);
    }

    public int waitResult(long timeoutMillis) {
        return await(timeoutMillis);
    }

    public int waitForResult(long timeoutMillis) {
        return await(timeoutMillis);
    }

    public int waitSignal(long timeoutMillis) {
        return await(timeoutMillis);
    }

    /** The value signalled last (false before any signal). */
    public synchronized boolean getResult() {
        return result;
    }

    public synchronized void setMessage(String message) {
        this.message = message;
    }

    public void setErrorMessage(String message) {
        setMessage(message);
    }

    public void setErrorOtherMsg(String message) {
        setMessage(message);
    }

    public void setFailMessage(String message) {
        setMessage(message);
    }

    public void setTimeoutHint(String message) {
        setMessage(message);
    }

    public synchronized String getMessage() {
        return message;
    }

    public String getErrorOtherMsg() {
        return getMessage();
    }

    public String getHint() {
        return getMessage();
    }

    public String getFailMessage() {
        return getMessage();
    }
}
