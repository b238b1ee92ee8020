/*
 * Sends one POST per Start call on a new thread and queues the parsed reply to the handler. post
 * copies the parameters and adds the session fields. It builds a url-encoded body, or a multipart
 * body if any value is a byte array, and writes it with a fixed length. A 200 reply is parsed with
 * Gson as HttpResult of clazz. An exception, an out-of-memory error, a non-200 status or an empty
 * reply all become a failed result carrying the load-failure string.
 */
package prirelin.zhihufu.http;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import prirelin.zhihufu.R;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.StringUtils;

/**
 * POST 请求: 普通值作为表单字段, byte[] 作为 multipart 文件(字段名即 key)。
 * 登录后自动带上 SaleUserId 和 LoginKey。结果解析成 HttpResult<T>,
 * 无论成功失败都只回调 handler 一次(主线程)。
 */
public class HttpUtils<T> {
    private static final String CHARSET = "UTF-8";

    private Context context;
    private String url;
    private ArrayMap<String, Object> params;
    private Class<T> clazz;
    private ESHandler<T> handler;

    /**
     * progress 由调用方 show, 并在 handleMessage 里自己 dismiss(成功后可能还要继续请求),这里不处理。
     */
    public HttpUtils(Context context, String url, ArrayMap<String, Object> params, Class<T> clazz, ESHandler<T> handler, Dialog progress) {
        this.context = context;
        this.url = url;
        this.params = params;
        this.clazz = clazz;
        this.handler = handler;
    }

    public void Start() {
        new Thread() {
            @Override
            public void run() {
                HttpResult<T> result;
                try {
                    result = post();
                } catch (Exception | OutOfMemoryError e) {
                    // Reached on any exception or OutOfMemoryError, so a large upload or reply
                    // still produces a callback instead of silently ending the thread.
                    result = new HttpResult<T>();
                    result.Success = false;
                    result.Message = context.getString(R.string.加载失败);
                }
                // The result travels as msg.obj, which ESHandler casts back to HttpResult.
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        }.start();
    }

    private HttpResult<T> post() throws IOException {
        // Works on a copy, so the session fields never end up in the caller's map.
        ArrayMap<String, Object> data = new ArrayMap<String, Object>(params);
        // 会话字段:调用方没给时才补上
        if (SaleUserIDTooth.Login(context)) {
            if (!data.containsKey("SaleUserId"))
                data.put("SaleUserId", SaleUserIDTooth.getSaleUserId(context));
            String loginKey = SaleUserIDTooth.getLoginKey(context);
            if (!data.containsKey("LoginKey") && StringUtils.StringNotNull(loginKey))
                data.put("LoginKey", loginKey);
        }
        boolean multipart = false;
        // A single byte[] value switches the whole request to multipart; the other values then go
        // as plain parts.
        for (int i = 0; i < data.size(); i++) {
            if (data.valueAt(i) instanceof byte[])
                multipart = true;
        }
        // The timestamp makes each request's boundary differ; the boundary must not occur inside
        // any part's bytes.
        String boundary = "----ZHFBoundary" + System.currentTimeMillis();
        byte[] body = multipart ? multipartBody(data, boundary) : formBody(data);

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(30 * 1000);
            con.setRequestProperty("Content-Type", multipart
                    ? "multipart/form-data; boundary=" + boundary
                    : "application/x-www-form-urlencoded; charset=" + CHARSET);
            // Fixed-length mode sends Content-Length directly instead of letting the connection
            // buffer the whole body again.
            con.setFixedLengthStreamingMode(body.length);
            OutputStream os = con.getOutputStream();
            os.write(body);
            os.close();
            int code = con.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            String json = new String(readAll(con.getInputStream()), CHARSET);
            // Builds the type HttpResult<clazz> at runtime so Gson can deserialize the type
            // argument as clazz.
            HttpResult<T> result = new Gson().fromJson(json, TypeToken.getParameterized(HttpResult.class, clazz).getType());
            // Gson returns null for an empty body; that case becomes a failure here.
            if (result == null)
                throw new IOException("empty response");
            return result;
        } finally {
            // Runs after success and after every exception thrown above.
            con.disconnect();
        }
    }

    private static byte[] formBody(ArrayMap<String, Object> data) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            Object value = data.valueAt(i);
            // Null values are skipped rather than sent as the text "null".
            if (value == null)
                continue;
            if (sb.length() > 0)
                sb.append('&');
            // Keys and values are percent-encoded in UTF-8, e.g. a=1 and b="x y" give a=1&b=x+y.
            sb.append(URLEncoder.encode(data.keyAt(i), CHARSET)).append('=')
                    .append(URLEncoder.encode(value.toString(), CHARSET));
        }
        return sb.toString().getBytes(CHARSET);
    }

    private static byte[] multipartBody(ArrayMap<String, Object> data, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.size(); i++) {
            String key = data.keyAt(i);
            Object value = data.valueAt(i);
            if (value == null)
                continue;
            out.write(("--" + boundary + "\r\n").getBytes(CHARSET));
            if (value instanceof byte[]) {
                // The key also serves as the filename, and every file part is declared as
                // octet-stream.
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(CHARSET));
                out.write((byte[]) value);
            } else {
                // Other values are sent in their toString form as raw UTF-8, without
                // percent-encoding.
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value).getBytes(CHARSET));
            }
            out.write("\r\n".getBytes(CHARSET));
        }
        // The closing delimiter ends with two extra dashes to mark the end of the body.
        out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
