/*
 * Contract for a payment channel: pay takes untyped order data that each implementation casts to
 * its own type, and getChannelName returns a display name.
 */
package com.xd.sdklib.helper;

interface IPayChannel {
    void pay(Object params);

    String getChannelName();
}
