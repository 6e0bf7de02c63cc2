/*
 * Runs one HTTP POST on a background thread, reads the reply body, parses it as a JSON object and
 * reports the outcome through listener callbacks. The caller sets the URL, body and listener, then
 * calls start(); the request thread runs execute(), which posts one of four message codes to a
 * Handler that calls the matching listener method. The connection, writer and input stream are
 * fields shared by the request thread and cancel(), and both touch them under the same lock. The
 * parsed result travels in the response field, written before the success message is sent.
 */
package com.galsazo.anxinsao.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galsazo.anxinsao.base.Logger;
import com.galsazo.anxinsao.base.PreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过JSON数据进行请求的http服务
 */
public class JsonHttpService {

    private String TAG = "JsonHttpService_Task";
    private Context context;
    /**
     * Codes used as Message.what, so the request thread can hand its outcome to the Handler
     * without carrying data; the parsed JSON is passed through the response field instead.
     */
    private final int MSG_SUCCESS = 1;
    private final int MSG_ERROR = 2;
    private final int MSG_TIMEOUT = 3;
    private final int MSG_CANCEL = 4;

    /**
     * 请求URL
     */
    private String url = "";

    /**
     * POST的数据
     */
    private String postData = "";

    /**
     * 返回的JSONObject数据
     */
    private JSONObject response = null;

    /**
     * 发起网络请求线程
     */
    private RequestThread requestThread = null;

    /**
     * 是否已取消
     */
    private volatile boolean cancelled = false;

    /**
     * onStart runs on whichever thread calls start(); the other four run on the Handler's thread,
     * and each run of the request thread posts exactly one of them.
     */
    public interface ResponseListener{

        /**
         * 请求之前
         */
        void onStart();

        /**
         * 请求成功
         */
        void onSuccess(JSONObject responseJSONObject);

        /**
         * 请求出错
         */
        void onError();

        /**
         * 请求超时
         */
        void onTimeout();

        /**
         * 请求取消
         */
        void onCancel();
    }

    private ResponseListener listener;

    /**
     * 请求超时 毫秒 默认7000 就是七秒
     */
    private int timeoutMillis = 7000;

    /**
     * 超时的状态码
     */
    private int timeoutCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;

    /**
     * Set by execute() on the request thread and released either by that thread's finally block or
     * by cancel(); each is set back to null after closing, so the other side sees it as already
     * released.
     */
    private HttpURLConnection connection = null;

    private OutputStreamWriter writer = null;

    private InputStream inputStream = null;

    public JsonHttpService(final Context context){
        this.context = context;
        PreferencesHelper preferencesHelper=new PreferencesHelper(context);
        // Replaces the 7000 set in the field initializer, with 10000 passed as the fallback, so a
        // later setTimeout() call is the only way to change it per request.
        timeoutMillis=preferencesHelper.getInt("net_time_out",10000);
        Logger.info("net thread","timeout:"+timeoutMillis);
    }

    private void createThread(){

        requestThread = new RequestThread();
        // NORM_PRIORITY is 5, so the request thread runs at 4, just below a normally created
        // thread.
        requestThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    /**
     * Any IOException or JSONException thrown here reaches RequestThread.run(), which turns it
     * into a timeout, cancel or error message; an HTTP status other than 200 sends an error
     * message directly.
     */
    protected void execute() throws IOException, JSONException{
        URL getUrl = new URL(url);
        connection = (HttpURLConnection) getUrl.openConnection();
        connection.setRequestMethod("POST");
        // 指示应用程序要将数据写入URL连接,其值默认为false（是否传参）
        connection.setDoOutput(true);
        // 指示应用程序要从URL连接读取数据  
        connection.setDoInput(true);
        // 不使用缓存
        connection.setUseCaches(false);
        //设置该HttpURLConnection实例是否自动执行重定向  
        connection.setInstanceFollowRedirects(true);
        //设置连接超时时间
        connection.setConnectTimeout(timeoutMillis);
        // The same value bounds both the connect and each read; a read that waits longer throws
        // SocketTimeoutException, which run() reports as a timeout.
        connection.setReadTimeout(timeoutMillis);

        // Asking for no compression means the bytes read below are the raw body and can be decoded
        // straight as UTF-8.
        connection.setRequestProperty("Accept-Encoding","identity");
        connection.setRequestProperty("Accept","application/json");
        // Chooses the body type from the body itself: "s=abc" is sent as a form, while "{\"a\":1}"
        // or any text not starting with "s=" is sent as JSON.
        if(postData.startsWith("s=")){
        	 connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
        }else{
        	 connection.setRequestProperty("Content-type", "application/json");
        }

        connection.connect();
        Log.i("api connect", "" + System.currentTimeMillis());
        writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        writer.write(postData);
        writer.flush();
        // The body must be fully written and closed before getResponseCode(), which completes the
        // request and waits for the status line.
        writer.close();

        int code = connection.getResponseCode();
        logStatusCode(code);
        if(code == HttpURLConnection.HTTP_OK) {

            //取响应长度
            int responseLength = connection.getContentLength();

            String responseString;
            
            inputStream = connection.getInputStream();
            
            // getContentLength() returns -1 when the server gives no length; the length is only
            // tested, never used to size a buffer.
            if(responseLength != -1){

                ByteArrayOutputStream responseByte = new ByteArrayOutputStream();
                byte[] loadByte = new byte[512];
                int count = 0;

                // Reading stops at the first read that returns zero or -1.
                while((count = inputStream.read(loadByte)) > 0){
                    responseByte.write(loadByte, 0, count);
                }
                responseString = new String(responseByte.toByteArray(), "UTF-8");
                System.out.println(responseString);

            }else{

                int inputStreamBufferLength = 2048;

                int inputStreamLength = 0;

                byte[] inputStreamBuffer = new byte[inputStreamBufferLength];

                byte[] loadByte = new byte[512];

                int count = 0;

                while((count = inputStream.read(loadByte)) > 0){
                    // Grows the buffer by 1024 only when the next chunk will not fit; since a
                    // chunk is at most 512 bytes, one growth is always enough. Example: with 1800
                    // bytes held and 512 read, 2048 - 1800 = 248 < 512, so the buffer becomes
                    // 3072, the 1800 are copied, and the length becomes 2312.
                    if((inputStreamBufferLength - inputStreamLength) < count){
                        byte[] temp = inputStreamBuffer;
                        inputStreamBuffer = new byte[inputStreamBufferLength + 1024];
                        System.arraycopy(temp, 0, inputStreamBuffer, 0, inputStreamLength);
                        inputStreamBufferLength = inputStreamBufferLength + 1024;
                    }
                    System.arraycopy(loadByte, 0, inputStreamBuffer, inputStreamLength, count);
                    inputStreamLength += count;
                }

                responseString = new String(inputStreamBuffer, 0, inputStreamLength, "UTF-8");
                System.out.println(responseString);
            }

            // An empty 200 body counts as an error rather than an empty JSON object.
            if(responseString == null || responseString.length() == 0){
                System.out.println("error : length = 0");
                handler.sendEmptyMessage(MSG_ERROR);
            }else{
                // Text that is not a JSON object throws JSONException here, before any message is
                // sent, so run() reports it as an error.
                response = new JSONObject(responseString);
                handler.sendEmptyMessage(MSG_SUCCESS);
            }
        }else{
            System.out.println("error");
            handler.sendEmptyMessage(MSG_ERROR);
        }
    }

    public void setListener(ResponseListener listener){
        this.listener = listener;
    }

    /**
     * Created with no Looper argument, so it is bound to the thread that constructed this service,
     * and every callback except onStart runs there.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg){

            switch(msg.what){

                case MSG_SUCCESS:
                    if(listener != null)
                        listener.onSuccess(response);
                    break;

                case MSG_ERROR:
                    if(listener != null)
                        listener.onError();
                    break;

                case MSG_TIMEOUT:
                    if(listener != null)
                        listener.onTimeout();
                    break;

                case MSG_CANCEL:
                    if(listener != null)
                        listener.onCancel();
                    break;
            }
        }
    };

    /**
     * 发起网络请求线程
     */
    private class RequestThread extends Thread{

        @Override
        public void run(){

            try{

                execute();

            }catch (Exception e){
                Log.i("api connect error", "" + System.currentTimeMillis());
                e.printStackTrace();

                // Checked before cancelled, so a read that times out while a cancel is under way
                // is still reported as a timeout.
                if (e instanceof SocketTimeoutException) {

                    handler.sendEmptyMessage(MSG_TIMEOUT);

                } else {

                    // cancel() sets this flag before disconnecting, so when the disconnect makes a
                    // blocked call throw, the failure is reported as a cancel instead of an error.
                    if (cancelled) {
                        handler.sendEmptyMessage(MSG_CANCEL);
                    } else {
                        handler.sendEmptyMessage(MSG_ERROR);
                    }
                }
            }finally {

                // Resources are released and the fields nulled. Because they are null afterwards,
                // a later cancel() skips closing them again. The lock keeps cancel() from nulling
                // them between a check and its use.
                synchronized (JsonHttpService.this) {
                    if(connection != null){
                        connection.disconnect();
                        connection = null;
                    }

                    try{
                        if(writer != null){
                            writer.close();
                            writer = null;
                        }
                        if(inputStream != null){
                            inputStream.close();
                            inputStream = null;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 等待请求线程完成，会阻塞调用线程
     */
    public void waitForCompletion() throws InterruptedException{
        // Needs start() to have created the thread; it returns once run() has posted its message
        // and released the resources, which may be before the Handler has delivered the callback.
        requestThread.join();
    }

    public synchronized void cancel() {

        // Set first, so the request thread sees it in its catch block when the steps below cut off
        // its connection.
        cancelled = true;

        if (requestThread != null && requestThread.isAlive()) {

            // Interrupting alone does not stop a blocking socket read; the disconnect below is
            // what unblocks the request thread.
            requestThread.interrupt();
            requestThread = null;

        }else{
            requestThread = null;
        }
        if(connection != null){
            connection.disconnect();
            connection = null;
        }
        try{
            if(writer != null){
                writer.close();
                writer = null;
            }
            if(inputStream != null){
                inputStream.close();
                inputStream = null;
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setTimeout(int timeout){
        this.timeoutMillis = timeout;
    }

    public void start() {
        // Cleared so a service that was cancelled earlier can be started again; each start()
        // builds a fresh thread, since a Thread can be started only once.
        cancelled = false;
        createThread();
        requestThread.start();
        // Called after the thread starts; if start() runs on the Handler's thread, onStart still
        // comes first, because the other callbacks are queued to that same thread.
        listener.onStart();
    }


    /**
     * Joins the entries in insertion order with "&", keys and values inserted as they are, and
     * drops the trailing separator: {a=1, b=2} builds "a=1&b=2&" and returns "a=1&b=2"; an empty
     * map returns "".
     */
    private String buildQueryString(LinkedHashMap<String, String> map) {
        if (map.size() == 0)
            return "";

        String s = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            s += entry.getKey() + "=" + entry.getValue() + "&";
        }
        return s.substring(0, s.length() - 1);
    }

    private JSONObject toJsonObject(HashMap<String, String> map){
        JSONObject obj = new JSONObject();
        try{
            for(Map.Entry<String, String> entry : map.entrySet()){
                // String.valueOf turns a null key or value into the text "null"; if put() throws,
                // the object built so far is returned.
                obj.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return obj;
    }

    private void logStatusCode(int statusCode) {
        // Only logs; the success or error decision is made by the caller, which treats every code
        // other than 200 as an error.
        switch (statusCode) {
            case HttpURLConnection.HTTP_ACCEPTED:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（已接受） 服务器已接受请求，但尚未处理。");
                break;
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（错误网关） 服务器作为网关或代理，从上游服务器收到无效响应。");
                break;
            case HttpURLConnection.HTTP_BAD_METHOD:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（方法禁用） 禁用请求中指定的方法。");
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（错误请求） 服务器不理解请求的语法。");
                break;

            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（请求超时） 服务器等候请求时发生超时。");
                break;

            case HttpURLConnection.HTTP_CONFLICT:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（冲突） 服务器在完成请求时发生冲突。 服务器必须在响应中包含有关冲突的信息。 服务器在响应与前一个请求相冲突的 PUT 请求时可能会返回此代码，同时会附上两个请求的差异列表。");
                break;

            case HttpURLConnection.HTTP_CREATED:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（已创建） 请求成功并且服务器创建了新的资源。");
                break;

            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（请求实体过大） 服务器无法处理请求，因为请求实体过大，超出服务器的处理能力。");
                break;

            case HttpURLConnection.HTTP_FORBIDDEN:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（禁止） 服务器拒绝请求。");
                break;

            case HttpURLConnection.HTTP_GONE:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（已删除） 如果请求的资源已永久删除，服务器就会返回此响应。 该代码与 404（未找到）代码相似，但在资源以前存在而现在不存在的情况下，有时会用来替代 404 代码。 如果资源已永久删除，您应当使用 301 指定资源的新位置。");
                break;

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（服务器内部错误） 服务器遇到错误，无法完成请求。");
                break;

            case HttpURLConnection.HTTP_LENGTH_REQUIRED:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（需要有效长度） 服务器不接受不含有效内容长度标头字段的请求。");
                break;

            case HttpURLConnection.HTTP_NO_CONTENT:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（无内容） 服务器成功处理了请求，但没有返回任何内容。");
                break;

            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（不接受） 无法使用请求的内容特性响应请求的网页");
                break;

            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（非授权信息） 服务器已成功处理了请求，但返回的信息可能来自另一来源。");
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（未找到） 服务器找不到请求的网页。");
                break;

            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（尚未实施） 服务器不具备完成请求的功能。 例如，服务器无法识别请求方法时可能会返回此代码。");
                break;

            case HttpURLConnection.HTTP_OK:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",成功处理了请求的状态代码。");
                break;

            case HttpURLConnection.HTTP_PARTIAL:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",服务器成功处理了部分 GET 请求。");
                break;

            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",未被使用的代码，被标识为“保留，以备经来使用”");
                break;

            case HttpURLConnection.HTTP_PRECON_FAILED:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（未满足前提条件） 服务器未满足请求者在请求中设置的其中一个前提条件。");
                break;

            case HttpURLConnection.HTTP_PROXY_AUTH:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（需要代理授权） 此状态代码与 401（未授权）类似，但指定请求者应当授权使用代理。 如果服务器返回此响应，还会指明请求者应当使用的代理。");
                break;

            case HttpURLConnection.HTTP_REQ_TOO_LONG:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（不支持的媒体类型） 请求的格式不受请求页面的支持。");
                break;

            case HttpURLConnection.HTTP_RESET:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（重置内容） 服务器成功处理了请求，但没有返回任何内容。 与 204 响应不同，此响应要求请求者重置文档视图（例如，清除表单内容以输入新内容）。");
                break;

            case HttpURLConnection.HTTP_UNAUTHORIZED:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（未授权） 请求要求身份验证。 对于需要登录的网页，服务器可能返回此响应。");
                break;

            case HttpURLConnection.HTTP_UNAVAILABLE:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（服务不可用） 服务器目前无法使用（由于超载或停机维护）。 通常，这只是暂时状态。");
                break;

            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（不支持的媒体类型） 请求的格式不受请求页面的支持。");
                break;

            case HttpURLConnection.HTTP_VERSION:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（HTTP 版本不受支持） 服务器不支持请求中所用的 HTTP 协议版本。");
                break;

            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                Log.i("HTTP请求状态", "状态码：" + statusCode + ",（网关超时） 服务器作为网关或代理，但是没有及时从上游服务器收到请求。");
                break;

            // Any code not listed above, including the redirect range, is logged with the same
            // generic text.
            default:
                Log.i("HTTP请求状态", "状态码：" + statusCode + "未知错误");
                break;
        }
    }
}
