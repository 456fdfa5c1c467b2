package com.ksyun.ts.shortvideo.common.util;

import android.content.Context;
import android.os.Build;

/**
 * SystemUtils: 系统部分
 *
 */
public class SystemUtil {

    /**
     * 获取操作系统
     *
     * @return 返回 os 系统值
     */
    public static String getOs() {
        // Fixed platform name. Unlike the other getters here, it does not query the device.
        return "Android";
    }

    /**
     * 获取操作系统版本
     *
     * @return 操作系统版本
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备类型
     * @return 当前设备类型
     */
    public static String getDevType() {
        // Device model string reported by the build, not a stable unique identifier.
        return Build.MODEL;
    }

    /**
     * 获取包名,Package Name
     *
     * @param context 上下文环境
     * @return 返回包名
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 获取时间戳，秒值
     *
     * @return 时间戳
     */
    public static String getTimer() {
        // Whole seconds since the epoch. Integer division drops the milliseconds, e.g.
        // 1700000000999 ms gives "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
