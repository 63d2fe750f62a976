/*
 * Splits either the query or the fragment of a URL into an insertion-ordered key/value map;
 * single-key lookups are built on top of the map methods. Both parsers use the same rules: pairs
 * are split on '&', and on the first '=' in each pair.
 */
package com.xd.sdklib.helper;

import android.util.Log;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 解析URL中的参数和 Fragment（# 后面的）的工具类
 */
public class XDUrlUtil {
    /**
     * 获取URL参数值
     *
     * @param url
     * @param key
     * @return
     */
    public static String getUrlParams(String url, String key) {
        // Returns null when the key is missing or the URL could not be parsed; keys are matched
        // case-sensitively here.
        Map<String, String> mapRequest = getUrlParams(false, url);
        return mapRequest.get(key);
    }

    /**
     * 获取URL参数集合
     *
     * @param lower 结果Map是否将key转为小写
     * @param url
     * @return
     */
    public static Map<String, String> getUrlParams(boolean lower, String url) {
        Map<String, String> mapRequest = new LinkedHashMap<>();

        String strUrlParam = null;
        String strAllParam[] = null;

        try {
            URI uri = new URI(url);
            // getQuery returns the decoded query, so an encoded '&' or '=' inside a value is
            // already literal before splitting.
            strUrlParam = uri.getQuery();

            // A URL without a query makes getQuery null; the resulting exception is caught and
            // logged, and an empty map is returned. An invalid URI ends the same way.
            strAllParam = strUrlParam.split("&");
            for (String strParam : strAllParam) {
                // 没有等号的参数，值为空
                int eq = strParam.indexOf("=");
                // For example, "?a=1&b&c=x=y" gives a="1", b="" and c="x=y", since only the first
                // '=' splits.
                String key = eq < 0 ? strParam : strParam.substring(0,eq);
                String value = eq < 0 ? "" : strParam.substring(eq+1);

                if (lower) {
                    // With lowercasing, "Code" and "code" collide; a later duplicate replaces the
                    // earlier value but keeps the earlier position in the map.
                    mapRequest.put(key.toLowerCase(),value);
                } else {
                    mapRequest.put(key,value);
                }
            }
        } catch (Exception e){
            Log.e("XDUrlUtil", String.format("解析URL:%s 参数出错", url));
        }

        return mapRequest;
    }

    /**
     * 获取URL后面锚参数值
     *
     * @param url
     * @param key
     * @return
     */
    public static String getUrlFragment(String url, String key) {
        // Same contract as getUrlParams(url, key), but reads the part after '#'.
        Map<String, String> mapRequest = getUrlFragment(false, url);
        return mapRequest.get(key);
    }

    /**
     * 获取URL后面锚参数集合
     *
     * @param lower 结果Map是否将key转为小写
     * @param url
     * @return
     */
    public static Map<String, String> getUrlFragment(boolean lower, String url) {
        Map<String, String> mapRequest = new LinkedHashMap<>();

        String strUrlParam = null;
        String strAllParam[] = null;
        try {
            URI uri = new URI(url);
            strUrlParam = uri.getFragment();

            // A URL with no fragment fails here the same way as a missing query: logged, empty map
            // returned. For example, "#access_token=abc&state=x" gives access_token="abc" and
            // state="x".
            strAllParam = strUrlParam.split("&");
            for (String strParam : strAllParam) {
                // 没有等号的参数，值为空
                int eq = strParam.indexOf("=");
                String key = eq < 0 ? strParam : strParam.substring(0,eq);
                String value = eq < 0 ? "" : strParam.substring(eq+1);

                if (lower) {
                    mapRequest.put(key.toLowerCase(),value);
                } else {
                    mapRequest.put(key,value);
                }
            }
        } catch (Exception e){
            Log.e("XDUrlUtil", String.format("解析URL:%s 参数出错", url));
        }

        return mapRequest;
    }
}
