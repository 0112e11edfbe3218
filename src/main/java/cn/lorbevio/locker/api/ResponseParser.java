package cn.lorbevio.locker.api;

/**
 * ApiResponse under the name these callers use.
 */
public class ResponseParser extends ApiResponse {
    public ResponseParser(String response) {
        super(response);
    }
}
