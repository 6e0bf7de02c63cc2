/*
 * Fetches a lookup page for one URL off the main thread and reports the outcome through
 * ResultCallback. onPreExecute calls onStart, then doInBackground runs fetch, which downloads the
 * page, reduces it with parseRows and returns the sentinel "failed!" on a non-200 response or an
 * exception; onResult sends that sentinel or null to onFailure and anything else to onSuccess. The
 * url field must be set, through the constructor or setUrl, before execute. The connection and
 * stream fields are shared between fetch and onCancelled.
 */
package com.galsazo.anxinsao.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ResultFetchTask extends AsyncTask<Integer, Integer, String> {

    /**
     * All four methods are called on the main thread; after onStart, a run ends in onSuccess,
     * onFailure or onCancel.
     */
    public interface ResultCallback{
        void onStart();
        void onSuccess(String json);
        void onFailure();
        void onCancel();
    }

    private InputStream stream;
    private ResultCallback callback = null;
    private HttpURLConnection connection = null;
    /**
     * Applied to both the connect and the read timeout, so each phase can wait up to 10 seconds.
     */
    private int timeoutMillis = 10000;
    private String url;

    @Override
    protected String doInBackground(Integer... params) {
        return fetch(params);
    }

    @Override
    protected void onPostExecute(String res) {
        onResult(res);
    }

    public ResultFetchTask(Context context, ResultCallback callback){
        this.callback = callback;
    }

    public ResultFetchTask(Context context, String url, ResultCallback callback){
        this.callback = callback;
        this.url = url;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        return url;
    }


    protected String fetch(Integer... params){
        String result = "failed!";
        try {
            // The target URL is percent-encoded as UTF-8 so that all of it, including any & or ?,
            // stays inside the single url query parameter.
            URL url = new URL("http://lookup.example/Result.aspx?url=" + URLEncoder.encode(this.url, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Content-type",
                    "application/x-www-form-urlencoded");
            connection.connect();
            int respCode = connection.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                int respLength = connection.getContentLength();
                stream = connection.getInputStream();
                if (respLength != -1) {
                    // the declared length caps the read; the buffer grows with the bytes actually received
                    byte[] bs = new byte[Math.max(0, Math.min(respLength, 2048))];
                    byte[] buffer = new byte[512];
                    int len;
                    int index = 0;
                    // Each read requests no more than the bytes still declared, so nothing past
                    // Content-Length is copied; a read returning 0 or -1 ends the loop early, and
                    // only the index bytes actually received are decoded.
                    while (index < respLength
                            && (len = stream.read(buffer, 0, Math.min(buffer.length, respLength - index))) > 0) {
                        if (bs.length - index < len) {
                            // Growth doubles the array but is capped at the declared length. With
                            // respLength 5000: bs starts at 2048; when index reaches 2048, the
                            // next 512-byte read grows it to min(5000, max(4096, 2560)) = 4096; at
                            // index 4096 it grows to min(5000, max(8192, 4608)) = 5000.
                            int newLength = Math.min(respLength, Math.max(bs.length * 2, index + len));
                            byte[] temp = new byte[newLength];
                            System.arraycopy(bs, 0, temp, 0, index);
                            bs = temp;
                        }
                        System.arraycopy(buffer, 0, bs, index, len);
                        index += len;
                    }
                    result = new String(bs, 0, index, "UTF-8");
                } else {
                    // unknown length: grow the buffer in 1024 byte steps
                    int totalLength = 2048;
                    byte[] bs = new byte[totalLength];
                    byte[] buffer = new byte[512];
                    int len;
                    int index = 0;
                    while ((len = stream.read(buffer)) > 0) {
                        // read(buffer) returns at most 512 bytes, so a single 1024-byte step
                        // always makes room: after 2048 bytes the next read grows the array to
                        // 3072.
                        if (totalLength - index < len) {
                            totalLength += 1024;
                            byte[] temp = new byte[totalLength];
                            System.arraycopy(bs, 0, temp, 0, index);
                            bs = temp;
                        }
                        System.arraycopy(buffer, 0, bs, index, len);
                        index += len;
                    }

                    result = new String(bs, 0, index, "UTF-8");
                }



                // Only an HTTP 200 body reaches parseRows; any other response code keeps the
                // "failed!" sentinel.
                result = parseRows(result);

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            result = "failed!";
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return result;
    }

    // joins the text of the table rows whose attributes are bgcolor="White", each followed by "||"
    private String parseRows(String res){
        Elements rows = Jsoup.parse(res).select("tr");
        String result = "";
        for (int i = 0; i < rows.size(); ++i){
            Element row = rows.get(i);
            // Jsoup renders attributes with a leading space, hence the trim. A row with any extra
            // attribute or a different bgcolor spelling does not match. Two matching rows "A" and
            // "B" give "A||B||", and no match gives "", which onResult still passes to onSuccess.
            if("bgcolor=\"White\"".equals(row.attributes().toString().trim())){
                result += row.text().trim() + "||";
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        if(callback != null) callback.onStart();
    }

    protected void onResult(String res){
        if(callback != null){
            // Only the "failed!" sentinel from fetch, or null, counts as failure; an empty parse
            // result is reported as success.
            if(res == null || res.equals("failed!")){
                callback.onFailure();
            } else {
                callback.onSuccess(res);
            }
        }
    }

    @Override
    protected void onCancelled() {
        if(connection != null){
            connection.disconnect();
            connection = null;
        }
        if(callback != null) callback.onCancel();
    }
}
