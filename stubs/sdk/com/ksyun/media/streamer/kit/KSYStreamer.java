// Stand-in for the media SDK's streamer: only the listener types that the record kit reports through.
package com.ksyun.media.streamer.kit;

public class KSYStreamer {
    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }
}
