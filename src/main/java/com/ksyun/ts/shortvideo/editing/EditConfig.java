/*
 * Holds default encoding settings in public fields. The editor builds a fresh instance for each
 * compose, and the merger builds one in its constructor and reads it in onInit, so the values set
 * here are the ones that get used.
 */
package com.ksyun.ts.shortvideo.editing;

/**
 * 编辑配置文件
 */

public class EditConfig {
    // 本地编辑参数配置
    public boolean enabled = false;
    public int resolution = 1;
    public int videoCodecId = 1;
    public int videoEncodeProfile = 3;
    public int frameRate = 24;

    // 视频合并参数配置
    public int encodeMethod = 3;
    public int targetWidth = 480;
    public int targetHeight = 480;
    public int videoBitrate = 600_000;
    public int audioBitrate = 48_000;
    public int audioChannels = 1;
    public int audioSampleRate = 44100;
    public float videoFps = 15;

}
