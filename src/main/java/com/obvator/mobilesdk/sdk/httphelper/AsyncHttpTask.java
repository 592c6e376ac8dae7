/*
 * Runs one HTTP request on an AsyncTask background thread and returns the outcome as an
 * AsyncHttpTaskResult for the task's post-execute step. The parameters give the URL, an optional
 * method (default GET) and an optional body. A body is written as the string's default-charset
 * bytes after connecting. Only a 200 answer fills responseData, and any thrown exception yields a
 * result with code 0 and the exception attached.
 */
package com.obvator.mobilesdk.sdk.httphelper;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class AsyncHttpTask extends AsyncTask<String, String, AsyncHttpTask.AsyncHttpTaskResult> {

    /**
     * Outcome holder: httpCode 0 with ex set means the request failed before a code was read, and
     * responseData is null unless the code was 200.
     */
    public class AsyncHttpTaskResult {
        public int httpCode;
        public byte[] responseData;
        public Exception ex;
    }

    @Override
    protected AsyncHttpTaskResult doInBackground(String... params) {
        try {
            //URL地址
            String urlString = params[0];
            //请求方式：GET或者POST
            String requestType = "GET";
            if (params.length > 1) {
                requestType = params[1];
            }
            //请求内容，如果是GET请求可以为空
            String content = null;
            if (params.length > 2) {
                content = params[2];
            }

            //打开连接
            URL url = new URL(urlString);
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            //不用缓存
            urlc.setUseCaches(false);
            //设置连接方式
            urlc.setRequestMethod(requestType);
            //当传入content内容时，则向连接中写入信息；
            if (content != null) {
                //允许写出
                urlc.setDoOutput(true);
                //拼装content消息
                byte[] postData = content.getBytes();
                //连接对象
                urlc.connect();
                OutputStream writer = urlc.getOutputStream();
                writer.write(postData);
                writer.close();
            } else {
                urlc.connect();
            }

            AsyncHttpTaskResult result = new AsyncHttpTaskResult();
            result.responseData = null;
            result.ex = null;
            // HttpURLConnection throws here for error statuses such as 404, so those reach the
            // catch block and report code 0, not the real status.
            InputStream in = urlc.getInputStream();
            Map<String, List<String>> headers = urlc.getHeaderFields();
            result.httpCode = urlc.getResponseCode();

            if (result.httpCode == 200) {
                List<String> len = headers.get("Content-Length");
                // without a Content-Length (chunked answer) the body is read until the stream ends
                int declared = len == null ? Integer.MAX_VALUE : Integer.parseInt(len.get(0));
                // The initial capacity is capped at 8192 so a missing or very large length does
                // not reserve a huge buffer; with Content-Length 20000 the loop reads pieces of up
                // to 8192 bytes until remaining reaches 0.
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(declared, 8192));
                byte[] chunk = new byte[8192];
                // read until Content-Length bytes have arrived or the stream ends
                int remaining = declared;
                while (remaining > 0) {
                    int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (count < 0) {
                        break;
                    }
                    out.write(chunk, 0, count);
                    remaining -= count;
                }
                result.responseData = out.toByteArray();
            }
            in.close();
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            AsyncHttpTaskResult result = new AsyncHttpTaskResult();
            result.httpCode = 0;
            result.responseData = null;
            result.ex = ex;
            return result;
        }
    }

}
