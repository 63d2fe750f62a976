/*
 * Names the two Activity transition directions, a push forward and a pop back.
 */
package com.xd.sdklib.helper;

/**
 * 定义Activity的动画过渡效果
 */

enum  AnimationEnum {
    PUSH,POP
}
