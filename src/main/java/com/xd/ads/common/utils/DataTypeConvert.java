/*
 * Builds a JSONObject with one entry per map key. A null map is logged and yields an empty object,
 * and a key whose put throws JSONException is skipped after its stack trace is printed.
 */
package com.xd.ads.common.utils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataTypeConvert {

    public static JSONObject map2Json(Map<String, String> map) {
        JSONObject json = new JSONObject();

        if (map == null) {
            AdsLog.e(" map to json error : map == null");
            return json;
        }

        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            try {
                json.put(key, map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }

}
