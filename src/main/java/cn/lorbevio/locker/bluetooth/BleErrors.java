package cn.lorbevio.locker.bluetooth;

import cn.lorbevio.locker.bean.result.BaseResponse;
import cn.lorbevio.locker.ble.contants.ErrorType;

import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.TimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import retrofit2.HttpException;

/**
 * Error codes and texts for failed BLE commands: the code is the failed step (1 scan, 2 connect,
 * 3 send, 4 notify, 5 key exchange, 6 disconnect, 7 other) times ten, plus one for a timeout.
 */
public class BleErrors {

    public static int toErrorCode(ErrorType errorType, BleException exception) {
        int code = (errorType == null ? ErrorType.OtherError.ordinal() : errorType.ordinal()) + 1;
        return code * 10 + (exception instanceof TimeoutException ? 1 : 0);
    }

    /** For example "蓝牙通讯失败（31，6007）": a send timeout of command 0x6007. */
    public static String toErrorMessage(int errorCode, String command) {
        return String.format(Locale.US, "蓝牙通讯失败（%d，%s）", errorCode, command);
    }

    public static String getErrorMessage(ErrorType errorType, BleException exception, String command) {
        return toErrorMessage(toErrorCode(errorType, exception), command);
    }

    public static String getErrorMessage(ErrorType errorType, BleException exception) {
        return "蓝牙通讯失败（" + toErrorCode(errorType, exception) + "）";
    }

    /** The command type as four hex digits, e.g. "2007". */
    public static String formatCmdType(int cmdType) {
        return String.format(Locale.US, "%04X", cmdType & 0xFFFF);
    }

    public static String describe(int cmdType) {
        return "0x" + formatCmdType(cmdType);
    }

    /**
     * A failed request as the server's envelope: an HTTP status as its code, "0" for a network
     * failure, with a text for the user.
     */
    public static BaseResponse parseThrowable(Throwable throwable) {
        BaseResponse response = new BaseResponse();
        if (throwable instanceof HttpException) {
            int code = ((HttpException) throwable).code();
            response.setRlt_code(String.valueOf(code));
            response.setRlt_msg("网络请求失败(" + code + ")");
        } else if (throwable instanceof SocketTimeoutException) {
            response.setRlt_code("0");
            response.setRlt_msg("网络连接超时");
        } else if (throwable instanceof IOException) {
            response.setRlt_code("0");
            response.setRlt_msg("网络连接失败，请检查网络");
        } else {
            response.setRlt_code("0");
            response.setRlt_msg(String.valueOf(throwable.getMessage()));
        }
        return response;
    }
}
