// Stand-in for ByteDance's EventUtils (Toutiao ads predefined events, com.ss.android.common.lib;
// not served): records each event it is given in `calls` as "name [arguments]", nothing more.
package com.ss.android.common.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EventUtils {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String name, Object... args) {
        calls.add(name + " " + Arrays.toString(args));
    }

    public static void setRegister(String method, boolean isSuccess) {
        record("setRegister", method, isSuccess);
    }

    public static void setLogin(String method, boolean isSuccess) {
        record("setLogin", method, isSuccess);
    }

    public static void setPurchase(String contentType, String contentName, String contentID, int number,
                                   String paymentChannel, String currency, boolean isSuccess, int amount) {
        record("setPurchase", contentType, contentName, contentID, number, paymentChannel, currency, isSuccess, amount);
    }

    public static void setUpdateLevel(int level) {
        record("setUpdateLevel", level);
    }

    public static void setViewContent(String contentType, String contentName, String contentID) {
        record("setViewContent", contentType, contentName, contentID);
    }

    public static void setAddCart(String contentType, String contentName, String contentID, int number, boolean isSuccess) {
        record("setAddCart", contentType, contentName, contentID, number, isSuccess);
    }

    public static void setQuest(String questID, String contentName, String contentType, int number, boolean isSuccess,
                                String description) {
        record("setQuest", questID, contentName, contentType, number, isSuccess, description);
    }

    public static void setCheckout(String contentType, String contentName, String contentID, int number,
                                   boolean isVirtualCurrency, String virtualCurrency, String currency, boolean isSuccess) {
        record("setCheckout", contentType, contentName, contentID, number, isVirtualCurrency, virtualCurrency, currency, isSuccess);
    }

    public static void setAccessPaymentChannel(String paymentChannel, boolean isSuccess) {
        record("setAccessPaymentChannel", paymentChannel, isSuccess);
    }

    public static void setAccessAcount(String accountType, boolean isSuccess) {
        record("setAccessAcount", accountType, isSuccess);
    }
}
