// Stand-in for the short-video SDK's merge kit, which transcodes several videos into one. It
// transcodes nothing: on a worker thread it joins the files' bytes in order into the output,
// stepping through each file as a transcoder would, and reports the SDK's info and error codes.
package com.ksyun.media.shortvideo.kit;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class KSYMergeKit {
    private static final int STEPS_PER_FILE = 10;

    public interface OnInfoListener {
        void onInfo(int what, String msg);
    }

    public interface OnErrorListener {
        void onError(int what, int errno, long msg);
    }

    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private volatile Thread worker;
    private volatile int currentFileId;
    private volatile float progress;

    public KSYMergeKit(Context context) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * This setter and the others down to setVideoFps ignore their arguments, because the output
     * here is the inputs' bytes joined unchanged; the SDK's merge kit transcodes to the settings
     * it is given.
     */
    public void setEncodeMethod(int method) {
    }

    public void setTargetResolution(int width, int height) {
    }

    public void setVideoBitrate(int bitrate) {
    }

    public void setScaleMode(int mode) {
    }

    public void setAudioBitrate(int bitrate) {
    }

    public void setAudioChannels(int channels) {
    }

    public void setAudioSampleRate(int sampleRate) {
    }

    public void setVideoFps(float fps) {
    }

    /**
     * Joins the files in order into out, then info 100 with out; a missing input gives error -100.
     */
    public void start(List<String> files, final String out, String logPath, boolean deleteTemp) {
        final List<String> inputs = new ArrayList<>(files);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream output = new FileOutputStream(out);
                    try {
                        for (int i = 0; i < inputs.size(); i++) {
                            currentFileId = i + 1;
                            progress = 0;
                            if (!copy(new File(inputs.get(i)), output)) {
                                return;
                            }
                        }
                    } finally {
                        output.close();
                    }
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onError(-100, 0, 0);
                    }
                    return;
                } catch (InterruptedException e) {
                    return;
                }
                worker = null;
                if (infoListener != null) {
                    infoListener.onInfo(100, out);
                }
            }
        });
        worker.start();
    }

    private boolean copy(File file, OutputStream output) throws IOException, InterruptedException {
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[(int) (file.length() / STEPS_PER_FILE + 1)];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (worker != Thread.currentThread()) {
                    return false;
                }
                output.write(buffer, 0, count);
                progress = Math.min(100f, progress + 100f / STEPS_PER_FILE);
                Thread.sleep(60);
            }
            return true;
        } finally {
            input.close();
        }
    }

    public int getCurrentTransFileId() {
        return currentFileId;
    }

    public float getTranscodeProgress() {
        return progress;
    }

    /**
     * Stops a running merge and reports info 2.
     */
    public void stop() {
        Thread thread = worker;
        worker = null;
        if (thread != null) {
            thread.interrupt();
        }
        if (infoListener != null) {
            infoListener.onInfo(2, null);
        }
    }

    public void release() {
        Thread thread = worker;
        worker = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
