/*
 * Holds the logged-in user as a static singleton and mirrors its token into XDStoreToken. setUser
 * builds a user from a login response unless that token is already logged in. setUserByToken fills
 * the profile from a user-info response, reading the token back from storage. logout clears both
 * stored tokens and the singleton. The instance getters for token, ID, xd_id and site read the
 * singleton, not the instance they are called on.
 */
package com.xd.sdklib.helper;

import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDUser {
	private String id = "";
	private String RealID = "";
	private String name = "";
    private JSONObject start_params = null;
    private JSONObject origin_data = null;
    private String site = "";
    /**
     * The shared current user; null means nobody is logged in.
     */
    private static XDUser user = null;
    private boolean isBinded = false;
    private String xd_id = "";
    private String phone = "";
    private int authoriz_state;


    public XDUser(){}

	/**
	 * The token comes from access_token, else uuid, else id, and is saved to storage at once; the
	 * real ID comes from uuid, else user_id.
	 */
	private XDUser(JSONObject data){
		id = getToken(data);

		final XDStoreToken usr_token = new XDStoreToken(XDPlatform._context);
		usr_token.setToken(id);

		try {
			if (data.has("uuid")) {
				RealID = data.getString("uuid");
			} else if (data.has("user_id")) {
				RealID = data.getString("user_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public String getToken(){
		// Reads the singleton, returning "" when no user is set.
		if(user != null){
			return user.id;
		}
        return "";
	}

	public String getID(){
		if(user != null){
			return user.RealID;
		}
        return "";
	}

    public String getXdId() {
        if(user != null){
            return user.xd_id;
        }
        return "";
    }

    public String getSite() {
        if (user != null) {
            return user.site;
        }
        return "";
    }

	public static XDUser setUser(JSONObject data){
		// If the response carries the token of the user already logged in, that user is returned
		// unchanged; otherwise a new user replaces the singleton.
		if(!hasLoggedin(data)){
			user = new XDUser(data);
		}

		return user;
	}

	static void setUser(XDUser saved, String token){
		// Restores a previously saved user object and stores the given token alongside it.
		user = saved;
		new XDStoreToken(XDPlatform._context).setToken(token);
	}

	public static XDUser setUserByToken(JSONObject data){
		if (user == null) {
			user = new XDUser();
		}

		XDStoreToken token = new XDStoreToken(XDPlatform._context);
		// The token is not in this response, so it is read from storage; this must run after the
		// token was saved.
		user.id = token.getToken();

		try {
			user.RealID = data.getString("id");
			user.name = data.getString("name");

            if (data.has("site")) {
                user.site = data.getString("site");
                // An empty site makes the token equal the real ID, which is what isGuester tests.
                if (user.site.equals("")) {
                    user.id = user.RealID;
                }
            }

			if (data.has("tmp_to_xd")) {
                user.isBinded = data.getBoolean("tmp_to_xd");
            }

			if (data.has("xd_id")) {
                user.xd_id = data.getString("xd_id");
            }
			if (data.has("phone")) {
			    // A JSON null phone becomes "" instead of the text "null".
			    user.phone = data.isNull("phone") ? "" : data.getString("phone");
            }
            if (data.has("authoriz_state")) {
                user.authoriz_state = data.getInt("authoriz_state");
            }

            try {
                JSONObject info = new JSONObject();
                info.put("xd_userId", user.RealID);
            } catch(Exception e) {
                e.printStackTrace();
            }
		} catch (JSONException e) {
			// A missing "id" or "name" throws before the later fields are read; the error is
			// printed and the partly updated user is still returned.
			e.printStackTrace();
		}

		return user;
	}

	public static XDUser getUser(){
		return user;
	}

	public static String getUserName() {
        return user != null ? user.name : "";
    }

	public static void setUserName(JSONObject data) {
		try {
            if (user == null) {
                // With no user, a login failure is reported and nothing changes. name is set
                // before site, so a response without site still updates the name.
                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, "内部异常");
                return;
            }
			user.name = data.getString("name");
            user.site = data.getString("site");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void logout(){
		final XDStoreToken usr_token = new XDStoreToken(XDPlatform._context);
		usr_token.cleanToken();

		final XDthirdAccesstoken access_token = new XDthirdAccesstoken(XDPlatform._context);
		// Both the SDK token and the third-party access token are cleared, and the auto-login URL
		// is emptied along with the user.
		access_token.cleanToken();


        user = null;
        XDLoginService.AUTOLOGINURL = "";

        try {
            JSONObject info = new JSONObject();
            info.put("xd_userId", "");
        } catch(Exception e) {
            e.printStackTrace();
        }
	}

	public static boolean hasLoggedin(){
        // Logged in means a user exists and its token is non-empty.
        if(user != null && !user.id.equals("")){
			return true;
		}
		return false;
	}

	public static boolean hasLoggedin(String token){
        return hasLoggedin() && user.id.equals(token);

    }

	public static boolean hasLoggedin(JSONObject data){
		return hasLoggedin(getToken(data));
	}

	private static String getToken(JSONObject data){
		String access_token = null;
		try {
		    if (data.has("access_token")) {
                // access_token is read with toString, so a non-string value is accepted; uuid and
                // id are cast to String, so a numeric value throws, is caught and yields "". When
                // none of the keys is present, the result is null.
                access_token = data.get("access_token").toString();
            } else if (data.has("uuid")) {
		        access_token = (String) data.get("uuid");
            } else if (data.has("id")) {
		        access_token = (String) data.get("id");
            }
		} catch(Exception e) {
			e.printStackTrace();
			access_token = "";
		}
		return access_token;
	}

    public JSONObject getStartParams() {
        // Fills app, sid, servername and type from origin_data, preferring the last server when
        // "lastserver" is present and the new server otherwise. The same object is changed in
        // place and returned.
        if (start_params != null) {
            try {
                if (origin_data.has("lastserver")) {
                    start_params.put("app", "jsandroid");
                    start_params.put("sid", origin_data.getString("lastsid"));
                    start_params.put("servername", origin_data.getString("lastserver"));
                    start_params.put("type", "lastserver");
                } else {
                    start_params.put("app", "jsandroid");
                    start_params.put("sid", origin_data.getString("newsid"));
                    start_params.put("servername", origin_data.getString("newserver"));
                    start_params.put("type", "newserver");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return start_params;
    }

    public JSONObject getStartParamByApp(String app) {
	    // Returns null when there are no start params; otherwise sid is refreshed to the last
	    // server id if known, else the new one.
	    if (start_params != null) {
	        try {
                start_params.put("sid", getCurrentServerId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

	        return start_params;
        }
	    return null;
    }

    private String getCurrentServerId() throws JSONException {
        if (origin_data.has("lastsid")) {
            return origin_data.getString("lastsid");
        }
        return origin_data.getString("newsid");
    }

    public boolean isGuester() {
        // True when the token equals the real ID, as set up by setUserByToken for an empty site.
        // Unlike the getters above, this reads this instance's fields.
        return id.equals(RealID);
    }

    public boolean isBinded() {
        return isBinded;
    }

    public String getPhone() {
        return phone;
    }

    public int getAuthoriz_state() {
        return authoriz_state;
    }

    public static void setPhone(String p) {
        // Does nothing when no user is logged in.
        if (user != null) {
            user.phone = p;
        }
    }

    public static void setAuthoriz_state(int authoriz_state) {
        if (user != null) {
            user.authoriz_state = authoriz_state;
        }
    }
}
