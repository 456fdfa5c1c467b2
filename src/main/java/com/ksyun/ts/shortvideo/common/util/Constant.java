/*
 * Holds the SDK version and the relative folder names that FileUtil appends to storage roots; the
 * music folder nests inside the video folder.
 */
package com.ksyun.ts.shortvideo.common.util;

/**
 * Constant: 基本常量
 *
 */
public class Constant {
    /**
     * SDK版本号
     */
    public static final int VERSION = 3;
    public static final String VERSION_STRING = "1.1.1";

    static final String VIDEO_LOCAL_PATH = "/KSVS_short_video/";
    static final String VIDEO_TEMP_LOCAL_PATH = "/temp_video/";
    static final String MUSIC_LOCAL_PATH = VIDEO_LOCAL_PATH + "music/";
}
