/*
 * Receives a success or failure result carrying any number of untyped arguments.
 */
package com.xd.sdk;

public interface Callback {

    void onSuccess(Object ... args);

    void onFailure(Object ... args);
}
