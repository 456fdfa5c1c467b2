// Stand-in for the media SDK's background-music capture: it plays nothing; it keeps the music file
// and the volume it is given.
package com.ksyun.media.streamer.capture;

import com.ksyun.media.player.KSYMediaPlayer;

public class AudioPlayerCapture {
    private KSYMediaPlayer mediaPlayer = new KSYMediaPlayer();
    private String playingPath;

    public KSYMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public float getVolume() {
        return mediaPlayer.getVolume();
    }

    public void start(String path, boolean loop) {
        playingPath = path;
        mediaPlayer.setPlaying(true);
    }

    public void stop() {
        playingPath = null;
        mediaPlayer.setPlaying(false);
    }

    /**
     * The music file being played, or null.
     */
    public String getPlayingPath() {
        return playingPath;
    }
}
