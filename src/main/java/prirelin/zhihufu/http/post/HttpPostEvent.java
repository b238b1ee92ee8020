/*
 * Reports analytics events to a collector as JSON. The setPost overloads build one ESPostParams
 * per event name, adding the device id, sale user id, install channel and the parameter map. They
 * serialize the list with Gson and pass the string to Post, which sends it as an HTTP POST body on
 * a new thread. Neither the response code nor the body is used, and errors are dropped, so callers
 * get no result or failure signal.
 */
package prirelin.zhihufu.http.post;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import prirelin.zhihufu.common.BaseActivityManager;
import prirelin.zhihufu.common.SaleUserIDTooth;
import prirelin.zhihufu.utils.AppUtils;

public class HttpPostEvent {
    /**
     * 在后台线程以 JSON 形式上报事件
     */
    public static void Post(final String param) {
        // Each call starts its own thread with no queue or pool. Several calls made close together
        // run at the same time and may arrive in any order.
        new Thread() {
            @Override
            public void run() {
                BufferedWriter bw = null;
                HttpURLConnection con = null;
                try {
                    // The endpoint comes from the system property zhihufu.event, or the built-in
                    // default if it is unset. A malformed value throws here and is caught below.
                    URL url = new URL(System.getProperty("zhihufu.event", "http://event-collector.example/event"));
                    //创建一个HttpURLConnection连接对象
                    con = (HttpURLConnection) url.openConnection();
                    //设置输入输出
                    con.setDoInput(true);
                    // setDoOutput(true) is needed before getOutputStream can be used to write the
                    // request body.
                    con.setDoOutput(true);
                    // 不重用上次的Http连接
                    con.setUseCaches(false);
                    //设置请求方式为Post
                    con.setRequestProperty("Content-Type", "application/json");
                    // The method must be set before connect(), because HttpURLConnection refuses
                    // to change it once connected.
                    con.setRequestMethod("POST");
                    //设置超时时间
                    con.setConnectTimeout(30 * 1000);
                    // 30 * 1000 gives a 30000 ms limit for connecting and for reading the
                    // response.
                    con.setReadTimeout(30 * 1000);
                    //建立连接
                    con.connect();
                    // 向服务器写数据
                    OutputStream os = con.getOutputStream();
                    // The body is encoded as UTF-8, although the Content-Type header set above
                    // does not name a charset.
                    bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    //把参数写到流里
                    bw.write(param);

                    //flush String
                    bw.flush();
                    // Closing the writer also closes the output stream and ends the body. The
                    // getResponseCode call that follows makes the request complete and waits for
                    // the status, which is discarded.
                    bw.close();

                    //响应码
                    con.getResponseCode();

                } catch (MalformedURLException e1) {

                } catch (IOException e2) {

                } catch (Exception e) {

                } finally {
                    // The writer is closed on a failed write too, and the connection is released.
                    if (bw != null) {
                        // This runs after a successful write too; a second close on a
                        // BufferedWriter does nothing.
                        try {
                            bw.close();
                        } catch (Exception e) {

                        }
                    }
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Outer keys are event names and inner maps are their parameters. A null or empty map returns
     * before any work, so nothing is sent.
     */
    public static void setPost(Context context, HashMap<String, HashMap<String, String>> hashMaps) {
        if (hashMaps == null || hashMaps.size() == 0)
            return;

        try {
            ArrayList<ESPostParams> postParams = new ArrayList<ESPostParams>();
            Iterator<Map.Entry<String, HashMap<String, String>>> entries = hashMaps.entrySet().iterator();
            String key;
            HashMap<String, String> val;
            while (entries.hasNext()) {
                Map.Entry<String, HashMap<String, String>> entry = entries.next();
                key = entry.getKey();
                val = entry.getValue();
                // Entries with a null key are skipped. If every key is null, the list stays empty
                // and Gson still produces "[]", which is posted.
                if (key == null)continue;
                ESPostParams bean = new ESPostParams();
                // Device id, user id and channel are read again for each entry, but one call gives
                // the same values to all entries.
                bean.dn = AppUtils.getDeviceId(context);
                bean.en = key;
                bean.ui = SaleUserIDTooth.getSaleUserId(context) + "";
                bean.p = val;
                bean.ch = AppUtils.getAppMetaString(context, "InstallChannel");
                postParams.add(bean);
            }
            // For example, {"open": {"a": "1"}} becomes a one-element JSON array whose object has
            // "en":"open", "p":{"a":"1"} and the dn, pf, ui and ch strings. Gson leaves out null
            // fields by default.
            Gson gson = new Gson();
            String json = gson.toJson(postParams);
            if (json == null || json.equals(""))
                return;
            // This returns at once; sending happens on the background thread started by Post.
            HttpPostEvent.Post(json);
        } catch (Exception e) {

        }
    }

    /**
     * Sends one event. A null or empty name sends nothing. A null value map leaves p null, so Gson
     * omits it from the JSON.
     */
    public static void setPost(Context context, String key, HashMap<String, String> value) {
        if (key == null || key.equals(""))
            return;
            
        try {
            ArrayList<ESPostParams> postParams = new ArrayList<ESPostParams>();
            ESPostParams bean = new ESPostParams();
            bean.dn = AppUtils.getDeviceId(context);
            bean.en = key;
            bean.ui = SaleUserIDTooth.getSaleUserId(context) + "";
            bean.p = value;
            bean.ch = AppUtils.getAppMetaString(context, "InstallChannel");
            postParams.add(bean);
            Gson gson = new Gson();
            String json = gson.toJson(postParams);
            if (json == null || json.equals(""))
                return;
            HttpPostEvent.Post(json);
        } catch (Exception e) {
            
        }
    }

    /**
     * One event record; the short field names become the JSON keys. dn is the device id, ui the
     * sale user id, ch the InstallChannel meta-data value, p the parameters and en the event name.
     */
    public static class ESPostParams implements Serializable{
        public final static long serialVersionUID = 100021L;
        public String dn;
        /**
         * pf is copied from BaseActivityManager.PlatForm when each instance is created.
         */
        public String pf = BaseActivityManager.PlatForm;
        public String ui; //user id
        public String ch;
        public HashMap<String, String> p;
        public String en;
    }
}
