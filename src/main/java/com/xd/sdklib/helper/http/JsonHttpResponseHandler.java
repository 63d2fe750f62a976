package com.xd.sdklib.helper.http;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A response handler that parses the body as JSON.
 * 2xx: a JSONObject goes to onSuccess(int, Header[], JSONObject) → onSuccess(int, JSONObject) →
 * onSuccess(JSONObject); a JSONArray to onSuccess(int, Header[], JSONArray) → onSuccess(JSONArray);
 * any other body to onSuccess(int, Header[], String) → onSuccess(String).
 * Error status: onFailure(int statusCode) first; then a JSON body goes to onFailure(Throwable,
 * JSONObject|JSONArray), any other body (or none) to onFailure(Throwable, String) → onFailure(Throwable).
 * No answer at all: onFailure(Throwable, String null) → onFailure(Throwable).
 */
public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(JSONObject response) {
    }

    public void onSuccess(JSONArray response) {
    }

    public void onSuccess(int statusCode, JSONObject response) {
        onSuccess(response);
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        onSuccess(statusCode, response);
    }

    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        onSuccess(response);
    }

    public void onFailure(Throwable e, JSONObject errorResponse) {
    }

    public void onFailure(Throwable e, JSONArray errorResponse) {
    }

    public void onFailure(int statusCode) {
    }

    @Override
    void handleSuccess(int statusCode, Header[] headers, byte[] body) {
        String text = text(body);
        Object json = parse(text);
        if (json instanceof JSONObject) {
            onSuccess(statusCode, headers, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccess(statusCode, headers, (JSONArray) json);
        } else {
            onSuccess(statusCode, headers, text);
        }
    }

    @Override
    void handleFailure(int statusCode, String reason, byte[] body) {
        onFailure(statusCode);
        String text = text(body);
        Object json = parse(text);
        Throwable e = new HttpResponseException(statusCode, reason);
        if (json instanceof JSONObject) {
            onFailure(e, (JSONObject) json);
        } else if (json instanceof JSONArray) {
            onFailure(e, (JSONArray) json);
        } else {
            onFailure(e, text);
        }
    }

    private static Object parse(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (!t.startsWith("{") && !t.startsWith("[")) return null;
        try {
            return new JSONTokener(t).nextValue();
        } catch (JSONException e) {
            return null;
        }
    }
}
