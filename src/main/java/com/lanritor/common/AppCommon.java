/*
 * Gives the device's API level, read from Build.VERSION.SDK_INT, as one static call.
 */
package com.lanritor.common;

import android.os.Build;

/**
 * 公共方法
 */
public class AppCommon {

    /**
     * 获取系统SDK版本号
     */
    public static int getAndroidSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
