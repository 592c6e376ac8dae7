/*
 * Turns a list of event strings into one gzip-compressed, optionally encrypted POST body and sends
 * it to the collect endpoint in up to three attempts. upload first replaces the stored extra
 * parameters when new ones are given. preparePayload then prefixes every line with device and
 * configuration fields, compresses it and encrypts it. sendWithRetry builds a URL carrying a
 * digest check value and posts through the CustomSender if one is set, otherwise through
 * HttpURLConnection. A response counts as success only with HTTP 200 and a body containing
 * retcode=0, and the outcome goes to the UploadListener with the attempt count and payload size.
 */
package com.quarirex.monitor;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * 数据上报
 */
public class StatUploader {
    /**
     * The log tag.
     */
    private String logTag = "TinyWaStatUploader";

    /**
     * The upload config.
     */
    private UploadConfig config;

    /**
     * Notified after each upload; isReport separates single-event reports from batch uploads.
     */
    public interface UploadListener {
        void onSuccess(int attempts, int bytes, boolean isReport);

        void onFailure(int code, String msg, boolean isReport);
    }

    /**
     * Holds the constructor arguments unchanged, except that extraParams can be swapped later.
     */
    private class UploadConfig {
        private String appId;
        private String configVersion;
        private String launchTime;
        private String uuid;
        private String encryptKey;
        private String host;
        private HashMap<String, String> extraParams;
        private PayloadEncryptor encryptor;
        private CustomSender customSender;
        private UploadListener listener;

        UploadConfig(String configVersion, String launchTime, String host, String appId,
                     String uuid, HashMap<String, String> extraParams, CustomSender sender, PayloadEncryptor encryptor, String encryptKey, UploadListener listener) {
            this.configVersion = configVersion;
            this.launchTime = launchTime;
            this.host = host;
            this.appId = appId;
            this.extraParams = extraParams;
            this.listener = listener;
            this.uuid = uuid;
            this.customSender = sender;
            this.encryptor = encryptor;
            this.encryptKey = encryptKey;
        }

        String getConfigVersion() {
            return configVersion;
        }

        /**
         * A null or empty map leaves the current one in place; a new one is used for every later
         * payload.
         */
        void setExtraParams(HashMap<String, String> params) {
            if (params != null && !params.isEmpty()) {
                this.extraParams = params;
            }
        }

        String getLaunchTime() {
            return launchTime;
        }

        String getHost() {
            return host;
        }

        String getAppId() {
            return appId;
        }

        HashMap<String, String> getExtraParams() {
            return extraParams;
        }

        UploadListener getListener() {
            return listener;
        }

        String getUuid() {
            return uuid;
        }

        CustomSender getCustomSender() {
            return customSender;
        }

        PayloadEncryptor getEncryptor() {
            return encryptor;
        }

        String getEncryptKey() {
            return encryptKey;
        }
    }

    public StatUploader(
            String configVersion,
            String launchTime,
            String host,
            String appId,
            String uuid,
            HashMap<String, String> extraParams,
            CustomSender customSender,
            PayloadEncryptor encryptor,
            String encryptKey, UploadListener listener) {
        config = new UploadConfig(configVersion, launchTime, host,
                appId, uuid, extraParams, customSender, encryptor, encryptKey, listener);
    }

    /**
     * Returns a result instead of throwing: a non-200 status returns with only the code set, and
     * any Throwable leaves its message in the result.
     */
    private UploadResult httpPost(String url, HashMap<String, String> headers,
                                  byte[] content) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        ByteArrayOutputStream output = null;

        UploadResult response = new UploadResult();
        try {
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            // One attempt can take up to 15 s to connect plus 10 s for each blocking read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            outputStream = connection.getOutputStream();
            outputStream.write(content);
            response.code = connection.getResponseCode();
            if (response.code != HttpURLConnection.HTTP_OK) {
                if (MonitorConfig.debug) {
                    Log.e(logTag, "response == null", new Throwable());
                }
                return response;
            }
            inputStream = connection.getInputStream();
            byte[] raw = new byte[1024];
            // available() only sizes the initial buffer; the loop reads 1024-byte chunks until end
            // of stream.
            output = new ByteArrayOutputStream(inputStream.available());
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(raw)) != -1) {
                output.write(raw, 0, bytesRead);
            }
            response.body = output.toByteArray();
        } catch (Throwable ex) {
            response.message = ex.getMessage();
            ex.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * 拼接上报url
     */
    private String buildUrl() throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // The same millisecond time is hashed into chk and sent as vno, tying the check value to
        // this request.
        String time = String.valueOf(System.currentTimeMillis());
        String chk = StatUtils
                .digest(config.getAppId() + config.getUuid() + time + "CHK_SALT_PLACEHOLDER");
        StringBuilder url = new StringBuilder();
        if (!config.getHost().startsWith("http")) {
            url.append("https://");
        }
        url.append(config.getHost());
        // Only the last eight characters of the digest are sent.
        url.append("/collect?chk=")
                .append(chk.substring(chk.length() - 8, chk.length()))
                .append("&vno=").append(time).append("&uuid=")
                .append(config.getUuid()).append("&app=")
                .append(config.getAppId()).append("&zip=gzip");
        // The encryption key goes into the query only when it is set.
        if (!TextUtils.isEmpty(config.getEncryptKey())) {
            url.append("&enc=");
            url.append(config.getEncryptKey());
        }
        if (MonitorConfig.debug) {
            Log.d(logTag, "request url:" + url.toString());
        }
        return url.toString();
    }

    /**
     * 拼接每行数据头
     */
    private String buildPayloadHeader(String content) {
        StringBuilder sb = new StringBuilder();
        // Each field is a key=value pair ended by a backtick: lt, cfg, ml (device model), bd
        // (brand), rom (release, empty if null), fr=android, asdk (API level), then extra params,
        // then the line itself.
        sb.append("lt").append("=").append(config.getLaunchTime()).append("`")
                .append("cfg").append("=").append(config.getConfigVersion())
                .append("`").append("ml").append("=").append(Build.MODEL)
                .append("`").append("bd").append("=").append(Build.BRAND)
                .append("`").append("rom").append("=")
                .append(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "")
                .append("`").append("fr").append("=").append("android")
                .append("`").append("asdk").append("=")
                .append(String.valueOf(Build.VERSION.SDK_INT)).append("`");
        if (config.getExtraParams() != null) {
            for (Map.Entry<String, String> entry : config.getExtraParams().entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue())
                        .append("`");
            }
        }
        sb.append(content);
        return sb.toString();
    }

    private HashMap<String, String> buildHeaders(int contentLength) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The length of the compressed and encrypted body.
        headers.put("Content-Length", String.valueOf(contentLength));
        return headers;
    }

    /**
     * Replaces the stored extras rather than merging with them, and only when non-empty.
     */
    private void mergeExtraParams(HashMap<String, String> eventParams) {
        config.setExtraParams(eventParams);
    }

    /**
     * 回调上报结果
     */
    private void notifyResult(boolean isReport, int attempts, int length,
                              UploadResult response) {
        if (config.getListener() != null) {
            if (isSuccess(response)) {
                config.getListener().onSuccess(attempts, length, isReport);
            } else {
                config.getListener().onFailure(response.code, response.message, isReport);
            }
        }
    }

    /**
     * 发送数据，重试三次
     */
    private void sendWithRetry(byte[] compressedData, boolean isReport)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The URL, with its timestamp and check value, is built once and reused for every attempt.
        String url = buildUrl();
        int attempts = 0;
        int maxRetries = 3;
        UploadResult result = new UploadResult();
        HashMap<String, String> headers = buildHeaders(compressedData.length);
        // attempts ends one above the number of calls after a final failure: success on the first
        // try reports 1, success on the third reports 3, and three failures exit with 4.
        while (attempts++ < maxRetries) {
            if (config.getCustomSender() != null) {
                result = config.getCustomSender().send(url, headers, compressedData);
            } else {
                result = httpPost(url, headers, compressedData);
            }
            if (isSuccess(result)) {
                break;
            }
        }
        notifyResult(isReport, attempts, compressedData.length, result);
    }

    private boolean isSuccess(UploadResult response) {
        // The body is decoded with the default charset and searched for the substring retcode=0,
        // so a body such as retcode=0&x=1 passes.
        String returnResult = new String(response.body);
        return response.code == HttpURLConnection.HTTP_OK
                && returnResult
                .contains("retcode=0");
    }

    private byte[] preparePayload(List<String> eventStrings) throws IOException {
        String raw = joinLines(eventStrings);
        byte[] compressed = gzip(raw);
        return encrypt(compressed);
    }

    /**
     * Without an encryptor the gzip bytes pass through; a null or empty result throws in either
     * case.
     */
    private byte[] encrypt(byte[] compressed) {
        if (config.getEncryptor() != null) {
            compressed = config.getEncryptor().encrypt(compressed);
        }
        if (compressed == null || compressed.length == 0) {
            throw new RuntimeException("upload encrypt fail");
        }
        return compressed;
    }

    private String joinLines(List<String> eventStrings) {
        StringBuilder sb = new StringBuilder();
        for (String content : eventStrings) {
            // One string may hold several lines; split drops trailing empty strings, so the
            // newline ending formatEvent output adds no header-only line.
            String[] parts = content.split("\\n");
            for (String line : parts) {
                sb.append(buildPayloadHeader(line)).append("\n");
            }
        }
        return sb.toString();
    }

    private static byte[] gzip(String content) throws IOException {
        ByteArrayOutputStream bytes = null;
        GZIPOutputStream gzip = null;
        try {
            bytes = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bytes);
            gzip.write(content.getBytes());
            // Closed here so that the gzip trailer is written before toByteArray.
            gzip.close();
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }
                if (bytes != null) {
                    bytes.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Errors while building or compressing the payload propagate to the caller and skip the
     * listener; httpPost failures do not throw and reach the listener as onFailure.
     */
    public void upload(List<String> eventStrings,
                       HashMap<String, String> eventParams, boolean isReport)
            throws IOException, NoSuchAlgorithmException {
        mergeExtraParams(eventParams);
        byte[] compressedData = preparePayload(eventStrings);
        sendWithRetry(compressedData, isReport);
    }
}
