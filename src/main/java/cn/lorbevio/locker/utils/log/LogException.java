/*
 * Checked exception thrown by the log client when compressing a payload or computing its MD5
 * fails; besides the message and an optional cause, it carries an error code and a request id.
 */
package cn.lorbevio.locker.utils.log;

/**
 * Log异常处理类
 */
public class LogException extends Exception {

    private static final long serialVersionUID = -3451945810203597732L;

    private String requestId;

    private String errorCode;

    public Boolean canceled = false;

    public int responseCode = -1111;

    public LogException(String errorCode, String errorMessage, String requestId) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.requestId = requestId;
    }

    public LogException(String errorCode, String errorMessage, Throwable cause, String requestId) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.requestId = requestId;
    }

}
