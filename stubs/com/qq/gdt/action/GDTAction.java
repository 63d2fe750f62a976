// Stand-in for Tencent GDT's GDTAction (Guangdiantong ads user actions, com.qq.gdt.action; not served):
// records each call it is given in `calls`, nothing more.
package com.qq.gdt.action;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GDTAction {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String userActionSetId, String secretKey) {
        calls.add("init " + userActionSetId + " " + secretKey);
    }

    public static void logAction(String actionType, JSONObject params) {
        calls.add("logAction " + actionType + " " + params);
    }
}
