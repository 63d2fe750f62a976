/*
 * Collects the callback interfaces through which SDK results reach callers. Most deliver a parsed
 * JSONObject or JSONArray through loaded, while the rest report outcomes with parameterless
 * methods such as done, error, checked, checkFailed, start and networkFailed.
 */
package com.xd.sdklib.helper;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDNotification {

    public interface CheckSign {
        public void loaded( JSONObject status );
    }

    /**
     * Delivers two objects in one call: the status and the server_list.
     */
    public interface CheckUserPlayed {
        public void loaded( JSONObject status, JSONObject server_list );
    }

    public interface Liquan {
        public void loaded( JSONArray list );
    }

    public interface LiquanPay {
        public void loaded( JSONObject resp );
    }

    public interface ServerHistory {
        public void loaded( JSONArray list );
    }

    public interface ServerList {
        public void loaded( JSONObject resp );
    }

    public interface FastServerList {
        public void loaded( JSONObject resp );
    }
    
    public interface OrderHistory {
        public void loaded( JSONArray list );
    }

    public interface SignOrder {
        public void loaded( JSONObject resp );
    }

    public interface Login {
        public void done();
    }

    public interface Logout {
        public void done();
    }

    /**
     * Implementers must handle both outcomes, done and error.
     */
    public interface Register {
        public void done();
        public void error();
    }

    /**
     * Reports a check result as either checked or checkFailed.
     */
    public interface User {
        public void checked();
        public void checkFailed();
    }

    public interface Game {
        public void start();
    }

    public interface Core {
        public void networkFailed();
    }

    public interface CreateOrder {
        public void loaded( JSONObject resp );
    }
}
