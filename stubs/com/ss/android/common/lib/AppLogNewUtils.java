// Stand-in for ByteDance's AppLogNewUtils (Toutiao ads custom events; not served):
// records each event it is given in `calls` as "name json", nothing more.
package com.ss.android.common.lib;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLogNewUtils {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void onEventV3(String event, JSONObject params) {
        calls.add(event + " " + params);
    }
}
