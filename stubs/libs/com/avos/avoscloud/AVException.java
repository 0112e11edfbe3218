// Stand-in for the LeanCloud SDK (com.avos.avoscloud, not on Maven Central): AVException.
package com.avos.avoscloud;

public class AVException extends Exception {

    public static final int NOT_INITIALIZED = 0;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
