/*
 * Default recording settings that ShortVideoRecorder.onInit copies field by field into the kit.
 * Each onInit builds a fresh instance, so changes made to an old one are not carried over.
 */
package com.ksyun.ts.shortvideo.recording;

class RecordConfig {
    public float previewFps = 15.0f;
    public float targetFps = 15.0f;
    public int videoKBitrate = 600;
    public int audioKBitrate = 48;
    public int previewResolution = 1;
    public int targetResolution = 1;
    public int videoCodecId = 1;
    public int encodeMethod = 3;
    public int videoEncodeProfile = 3;
    public int rotateDegrees = 0;
    public boolean enableRepeatLastFrame = false;
    public int cameraFacing = 1;
    public boolean frontCameraMirror = true;
}
