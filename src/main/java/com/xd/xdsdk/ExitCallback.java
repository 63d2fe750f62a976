/*
 * Optional exit hooks; both do nothing unless a subclass overrides them.
 */
package com.xd.xdsdk;

public abstract class ExitCallback
{
    public void onCancle(){};

    public void onConfirm(){};//退出时的一些业务

}
