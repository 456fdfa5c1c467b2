package com.ksyun.ts.shortvideo.core;

import android.content.Context;

import com.ksyun.media.shortvideo.kit.KSYRecordKit;

/**
 * The record kit that ShortVideoRecorder drives.
 */
public class ShortVideoKit extends KSYRecordKit {
    public ShortVideoKit(Context context) {
        super(context);
    }
}
