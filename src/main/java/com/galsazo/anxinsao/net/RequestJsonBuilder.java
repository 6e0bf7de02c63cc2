package com.galsazo.anxinsao.net;

import com.galsazo.anxinsao.base.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON request object needed to query a given URL
 */
public class RequestJsonBuilder {

    /**
     * Build the request
     * @param token the token
     * @param url the URL to check
     * @return the JSON containing the header and data sections, or an empty object on error
     */
    public static JSONObject buildRequest(String token, String url) {
        JSONObject header= new JSONObject(), data = new JSONObject();
        JSONObject ret = new JSONObject();

        try {
            header.put("version", AppConstants.currentMode);
            header.put("token", token);
            header.put("state", 1);

            // data section
            data.put("url", url);

            ret.put("header", header);
            ret.put("data", data);
        } catch (JSONException e) {
            ret = new JSONObject();
        }
        return ret;
    }
}
