/*
 * Keeps the Context it is given and passes it to the editing and recording services' create
 * methods on each call.
 */
package com.ksyun.ts.shortvideo;

import android.content.Context;

import com.ksyun.ts.shortvideo.editing.ShortVideoEditor;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoEditor;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoRecording;
import com.ksyun.ts.shortvideo.recording.ShortVideoRecorder;

/**
 * Entry point that creates the editing and recording services for the views.
 */
public class KSVSShortVideoManager {
    private Context context;

    public KSVSShortVideoManager(Context context) {
        this.context = context;
    }

    public IKSVSShortVideoEditor createVideoEditor() {
        return ShortVideoEditor.create(context);
    }

    public IKSVSShortVideoRecording createVideoRecording() {
        return ShortVideoRecorder.create(context);
    }
}
