/*
 * Posts a serialized log group to the Alibaba Cloud log service. upload turns the group into UTF-8
 * bytes and deflates them. buildHeaders then derives the MD5 and size headers and an HMAC-SHA1
 * "LOG id:signature" Authorization header from the temporary key. OkHttp posts the compressed
 * bytes asynchronously. Failures found before sending reach UploadCallback on the calling thread,
 * while HTTP results arrive on OkHttp's callback thread. The store name is fixed when the class
 * loads and is used both in the URL and in the signed path, so the two always agree.
 */
package cn.lorbevio.locker.utils.log;

import android.util.Log;

import cn.lorbevio.locker.bean.result.AliLogKey;
import cn.lorbevio.locker.utils.AppVersion;
import cn.lorbevio.locker.network.ServerHost;
import cn.lorbevio.locker.utils.HmacSha1Signer;
import cn.lorbevio.locker.utils.log.model.LogGroupSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 阿里云上传客户端
 */
public class AliLogClient {
    /**
     * When AppVersion.isValid() is true logs go to "android_store", otherwise to "dev_store".
     */
    private final static String logStore = AppVersion.isValid() ? "android_store" : "dev_store";
    private final static String logUrl = ServerHost.host("https://app-logs.example/") + "logstores/" + logStore + "/shards/lb";

    /**
     * 生成上传所需要的请求头
     *
     * @param logKey           阿里日志密钥
     * @param compressedLogRaw 原始Log Body
     * @param compressedLog    压缩Log
     */
    private static Map<String, String> buildHeaders(AliLogKey logKey, byte[] compressedLogRaw, byte[] compressedLog) {
        Map<String, String> headerMap = new HashMap<>(10);
        headerMap.put("Content-Type", "application/json");
        headerMap.put("Host", "app-logs.example");
        headerMap.put("x-acs-security-token", logKey.getSecurity_token());
        headerMap.put("x-log-apiversion", "0.6.0");
        headerMap.put("x-log-compresstype", "deflate");
        headerMap.put("x-log-signaturemethod", "hmac-sha1");
        // The same Date value is part of the signed string, so the header sent and the line signed
        // come from one call.
        headerMap.put("Date", gmtDate());

        // Only md5Hex throws a checked exception here; any failure returns null, which upload
        // reports as "headerMap error".
        try {
            String md5Hex = md5Hex(compressedLog);
            headerMap.put("Content-MD5", md5Hex);
            // Content-Length is the compressed size and x-log-bodyrawsize the uncompressed size,
            // e.g. 4,000 bytes of JSON deflated to 900 give 900 and 4000.
            headerMap.put("Content-Length", String.valueOf(compressedLog.length));
            headerMap.put("x-log-bodyrawsize", String.valueOf(compressedLogRaw.length));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // The string to sign is the verb, then Content-MD5, Content-Type and Date on their own
        // lines, then the x-acs- and x-log- headers as lowercase "name:value" lines in
        // alphabetical order, ending with the resource path; a header changed in the map must be
        // changed here too.
        String md5Tmp = headerMap.get("Content-MD5") + "\n";
        String typeTmp = headerMap.get("Content-Type") + "\n";
        String dateTmp = headerMap.get("Date") + "\n";
        String hostTmp = "x-acs-security-token:" + logKey.getSecurity_token() + "\n";
        String rawsizeTmp = "x-log-bodyrawsize:" + headerMap.get("x-log-bodyrawsize") + "\n";
        String pathTmp = "/logstores/" + logStore + "/shards/lb";
        String authTmp = "POST" + "\n" +
                md5Tmp +
                typeTmp +
                dateTmp +
                hostTmp +
                "x-log-apiversion:0.6.0\n" +
                rawsizeTmp +
                "x-log-compresstype:deflate\n" +
                "x-log-signaturemethod:hmac-sha1\n" +
                pathTmp;

        headerMap.put("Authorization", buildSignature(
                logKey.getAccess_key_id(),
                logKey.getAccess_key_secret(),
                authTmp));

        return headerMap;
    }

    private static String gmtDate() {
        Calendar cd = Calendar.getInstance();
        // Locale.US keeps day and month abbreviations in English whatever the device language, and
        // the GMT zone makes "z" print "GMT".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cd.getTime());
    }

    /**
     * Compresses the whole array with a default zlib-format Deflater, draining output in 10 KB
     * chunks until it reports finished; any failure becomes a LogException, and end() releases the
     * deflater's native memory in finally.
     */
    public static byte[] deflate(byte[] log) throws LogException {
        Deflater deflater = new Deflater();
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream(log.length);
            deflater.setInput(log);
            // finish() marks the input as complete; without it finished() never turns true and the
            // loop below would not end.
            deflater.finish();
            byte[] bytes = new byte[1024 * 10];
            while (!deflater.finished()) {
                int count = deflater.deflate(bytes);
                baos.write(bytes, 0, count);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            throw new LogException("LogClientError", "fail to zip data", "");
        } finally {
            deflater.end();
            try {
                if (baos.size() != 0)
                    baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String md5Hex(byte[] logRaw) throws LogException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The digest is read as a positive number and printed in uppercase hex, which drops
            // leading zeros: a digest starting with byte 0x0A prints only 31 digits, so the loop
            // below prepends one "0" to reach 32.
            BigInteger bi = new BigInteger(1, md.digest(logRaw));
            String md5Hex = bi.toString(16).toUpperCase(Locale.CHINESE);
            StringBuilder result = new StringBuilder();
            for (int i = 0; i + md5Hex.length() < 32; i++) {
                result.append("0");
            }
            result.append(md5Hex);
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new LogException("LogClientError", "Not Supported signature method MD5", e, "");
        }
    }

    /**
     * Signs the string with the secret through HmacSha1Signer and returns "LOG
     * <AccessKeyId>:<signature>" for the Authorization header. Signing errors become an unchecked
     * IllegalStateException; buildHeaders does not catch it, so it propagates out of upload.
     */
    public static String buildSignature(String AccessKeyId, String accesskey, String strayToSign) {
        String result;
        try {
            result = new HmacSha1Signer().sign(accesskey, strayToSign).trim();
        } catch (Exception e) {
            throw new IllegalStateException("Compute signature failed!", e);
        }
        return "LOG " + AccessKeyId + ":" + result;
    }

    public static void upload(final AliLogKey logKey, LogGroupSerializer serializer, final UploadCallback callback) {
        if (logKey == null) {
            // A null key fails at once with "key empty" before anything is serialized.
            callback.onFailure("key empty");
            return;
        }

        byte[] bodyRaw = null;
        byte[] body = null;
        try {
            bodyRaw = serializer.serialize().getBytes("UTF-8");
            body = deflate(bodyRaw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Serialization or compression errors are only printed, which leaves an array null and
        // ends here with "body empty".
        if (bodyRaw == null || body == null) {
            callback.onFailure("body empty");
            return;
        }

        Map<String, String> headerMap = buildHeaders(logKey, bodyRaw, body);
        if (headerMap == null) {
            callback.onFailure("headerMap error");
            return;
        }

        // 生成请求体
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(logUrl);
        for (String key : headerMap.keySet())
            requestBuilder.addHeader(key, headerMap.get(key));

        // The body is the deflated bytes, not JSON text, even though the media type says
        // application/json; the x-log-compresstype header marks it as deflate-compressed.
        requestBuilder.method("POST", new ByteArrayRequestBody(body, "application/json"));
        requestBuilder.build();

        // 生成HTTP客户端
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.connectTimeout(10, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(30, TimeUnit.SECONDS);
        okHttpBuilder.writeTimeout(30, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = okHttpBuilder.build();

        // 发送请求
        okHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (callback == null) {
                        return;
                    }

                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, is reported as "err_code <code>".
                    if (200 == response.code()) {
                        if (AppVersion.isAllowed()) {
                            Log.i("ALI_YUN_LOG", "log upload success");
                        }
                        callback.onSuccess();
                    } else {
                        callback.onFailure("err_code " + response.code());
                    }
                } finally {
                    // Closing in finally releases the connection even when the callback throws.
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }

    public interface UploadCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    /**
     * RequestBody whose length is fixed from the array at construction. writeTo reads from
     * whichever of file, bytes or stream is non-null first, checked in that order. The constructor
     * sets only bytes, so the array is what gets sent.
     */
    static class ByteArrayRequestBody extends RequestBody {
        private byte[] bytes;
        private InputStream stream;
        private File file;
        private String mediaType;
        private long length;

        public ByteArrayRequestBody(final byte[] bytes, final String mediaType) {
            this.bytes = bytes;
            this.mediaType = mediaType;
            this.length = bytes.length;
        }

        @Override
        public long contentLength() {
            return length;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse(mediaType);
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final int segmentSize = 2048;
            Source source = null;
            if (file != null) {
                source = Okio.source(file);
            } else if (bytes != null) {
                InputStream is = new ByteArrayInputStream(bytes);
                source = Okio.source(is);
            } else if (stream != null) {
                source = Okio.source(stream);
            }
            long total = 0;
            long read;
            // Copies in segments of at most 2048 bytes, flushing after each, until length bytes
            // are written or the source ends; e.g. 5,000 bytes go as 2048, 2048 and 904.
            while (total < length) {
                long toRead = length - total;
                if (toRead > segmentSize) {
                    toRead = segmentSize;
                }
                read = source.read(sink.buffer(), toRead);
                if (read == -1) {
                    break;
                }
                total += read;
                sink.flush();
            }
            if (source != null) {
                source.close();
            }
        }
    }

}
