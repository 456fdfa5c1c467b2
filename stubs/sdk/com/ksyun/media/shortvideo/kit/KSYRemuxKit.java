// Stand-in for the short-video SDK's remux kit, which rewrites a stream into an mp4 container. It
// parses no container: on a worker thread it writes the input's bytes to the output, then reports
// info 101, or an error when the input cannot be read.
package com.ksyun.media.shortvideo.kit;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KSYRemuxKit {
    public interface OnInfoListener {
        void onInfo(KSYRemuxKit kit, int what, String msg);
    }

    public interface OnErrorListener {
        void onError(KSYRemuxKit kit, int what, long msg);
    }

    private OnInfoListener infoListener;
    private OnErrorListener errorListener;

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void start(final String input, final String output) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new FileInputStream(input);
                    OutputStream out = new FileOutputStream(output);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onError(KSYRemuxKit.this, -1, 0);
                    }
                    return;
                }
                if (infoListener != null) {
                    infoListener.onInfo(KSYRemuxKit.this, 101, output);
                }
            }
        }).start();
    }

    public void release() {
    }
}
