// Stand-in for the player SDK's KSYMediaPlayer: it decodes nothing; it holds the playing state, the
// video size and the volume that its owner gives it.
package com.ksyun.media.player;

public class KSYMediaPlayer implements IMediaPlayer {
    private boolean playing;
    private int videoWidth;
    private int videoHeight;
    private float volume = 1.0f;

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public void setVolume(float left, float right) {
        volume = left;
    }

    public float getVolume() {
        return volume;
    }
}
