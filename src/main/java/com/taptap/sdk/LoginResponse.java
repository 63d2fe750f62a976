package com.taptap.sdk;

/**
 * What the TapTap app answered to a sign-in request.
 */
public class LoginResponse {
    public boolean cancel;
    public String errorMessage;
    public String[] permissions;
    public String state;
    public AccessToken token;
}
