// Stand-in for the player SDK's KSYTextureView, a video player drawn into a TextureView. It decodes
// and draws nothing: preparing opens the data source (a file, or an http URL that must answer 200),
// reads its duration and size with android.media.MediaMetadataRetriever, and playback is a clock
// over that duration that ends in onCompletion. Listener calls arrive on the main thread.
package com.ksyun.media.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class KSYTextureView extends TextureView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final KSYMediaPlayer player = new KSYMediaPlayer();
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private String dataSource;
    private boolean looping;
    private boolean autoPlay = true;
    private long duration;
    private long position;
    private long startedAt;

    public KSYTextureView(Context context) {
        super(context);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public String getVersion() {
        return "stand-in";
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void shouldAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("empty data source");
        }
        dataSource = path;
    }

    /**
     * Opens the source on a worker thread: onPrepared when it opens, onError(-1004) when not.
     */
    public void prepareAsync() {
        final String source = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean opened = open(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!opened) {
                            if (errorListener != null) {
                                errorListener.onError(player, -1004, 0);
                            }
                        } else {
                            if (preparedListener != null) {
                                preparedListener.onPrepared(player);
                            }
                            if (autoPlay) {
                                start();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private boolean open(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                if (!new File(source).isFile()) {
                    return false;
                }
                retriever.setDataSource(source);
            }
            duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            player.setVideoSize((int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Starts the clock from the current position and reports info 3 (rendering start).
     */
    public void start() {
        if (player.isPlaying()) {
            return;
        }
        startedAt = SystemClock.elapsedRealtime();
        player.setPlaying(true);
        scheduleCompletion();
        if (infoListener != null) {
            infoListener.onInfo(player, 3, 0);
        }
    }

    public void pause() {
        position = getCurrentPosition();
        player.setPlaying(false);
        handler.removeCallbacks(completion);
    }

    public void stop() {
        pause();
        position = 0;
    }

    public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(long time, boolean accurate) {
        position = Math.max(0, Math.min(time, duration));
        startedAt = SystemClock.elapsedRealtime();
        if (player.isPlaying()) {
            scheduleCompletion();
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (!player.isPlaying()) {
            return position;
        }
        return Math.min(duration, position + SystemClock.elapsedRealtime() - startedAt);
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    /**
     * In the background the video pauses.
     */
    public void runInBackground(boolean playAudio) {
        pause();
    }

    public void runInForeground() {
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, Math.max(0, duration - getCurrentPosition()));
    }

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            player.setPlaying(false);
            position = 0;
            if (looping) {
                start();
            } else if (completionListener != null) {
                position = duration;
                completionListener.onCompletion(player);
            }
        }
    };

    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
