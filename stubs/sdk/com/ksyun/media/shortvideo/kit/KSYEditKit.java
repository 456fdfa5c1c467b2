// Stand-in for the short-video SDK's edit kit, which decodes, filters, renders and re-encodes a
// video. It decodes and draws nothing: the preview is a clock over the preview range, which counts
// from the range start; the file's duration, size and frames are read with
// android.media.MediaMetadataRetriever, the crop is worked out from the video size and the scale
// type, and a compose writes the previewed file's bytes to the output.
package com.ksyun.media.shortvideo.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.shortvideo.utils.ProbeMediaInfoTools;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The preview never shows frames: its only state is position plus startedAt, and the player's
 * playing flag decides whether the clock runs, so pausing folds the elapsed time into position and
 * resuming restarts the clock. setEditPreviewUrl gets its probe answer before it returns, so the
 * duration and size are set at once. The encoder setters and setDisplayPreview ignore their
 * arguments, so a compose output is the input file unchanged. stopCompose clears composeThread,
 * which the copy loop checks after each chunk; the loop then deletes the output and reports info
 * 4.
 */
public class KSYEditKit {
    public static final int SCALE_TYPE_9_16 = 1;
    public static final int SCALE_TYPE_3_4 = 2;
    public static final int SCALE_TYPE_1_1 = 3;
    private static final int SCALING_MODE_CROP = 3;
    private static final int COMPOSE_STEPS = 10;

    public interface OnInfoListener {
        Object onInfo(int type, String... msgs);
    }

    public interface OnErrorListener {
        void onError(int type, long msg);
    }

    private final KSYMediaPlayer mediaPlayer = new KSYMediaPlayer();
    private final GLRender glRender = new GLRender();
    private final ImgTexFilterMgt filterMgt = new ImgTexFilterMgt();
    private final ProbeMediaInfoTools probeTools = new ProbeMediaInfoTools();
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private String url;
    private long fileDuration;
    private long rangeStart;
    private long rangeEnd = -1;
    private boolean looping;
    private long position;
    private long startedAt;
    private boolean pausedByLifecycle;
    private int scalingMode;
    private int scaleType;
    private RectF cropRect = new RectF(0, 0, 1, 1);
    private volatile int progress;
    private volatile Thread composeThread;

    public KSYEditKit(Context context) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setDisplayPreview(GLSurfaceView view) {
    }

    /**
     * Resumes a preview that onPause paused, and no other.
     */
    public void onResume() {
        if (pausedByLifecycle) {
            pausedByLifecycle = false;
            resumeEditPreview();
        }
    }

    public void onPause() {
        if (mediaPlayer.isPlaying()) {
            pauseEditPreview();
            pausedByLifecycle = true;
        }
    }

    /**
     * Reads the file's duration and video size.
     */
    public void setEditPreviewUrl(String url) {
        this.url = url;
        fileDuration = 0;
        mediaPlayer.setVideoSize(0, 0);
        probeTools.probeMediaInfo(url, new ProbeMediaInfoTools.ProbeMediaInfoListener() {
            @Override
            public void probeMediaInfoFinished(ProbeMediaInfoTools.MediaInfo info) {
                fileDuration = info.duration;
                if (!info.videoStreams.isEmpty()) {
                    mediaPlayer.setVideoSize(info.videoStreams.get(0).getVideoWidth(),
                            info.videoStreams.get(0).getVideoHeight());
                }
            }
        });
        rangeStart = 0;
        rangeEnd = -1;
        position = 0;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void startEditPreview() {
        position = 0;
        resumeEditPreview();
    }

    public void stopEditPreview() {
        mediaPlayer.setPlaying(false);
        pausedByLifecycle = false;
        position = 0;
    }

    public void pauseEditPreview() {
        position = getEditPreviewCurrentPosition();
        mediaPlayer.setPlaying(false);
    }

    public void resumeEditPreview() {
        if (url != null) {
            startedAt = SystemClock.elapsedRealtime();
            mediaPlayer.setPlaying(true);
        }
    }

    public void seekTo(long time) {
        position = Math.max(0, Math.min(time, getEditDuration()));
        startedAt = SystemClock.elapsedRealtime();
    }

    /**
     * The preview position, from the range start, moves with the clock while playing; with looping
     * it starts over at 0, otherwise it stops at the range's length.
     */
    public long getEditPreviewCurrentPosition() {
        if (!mediaPlayer.isPlaying()) {
            return position;
        }
        long now = position + SystemClock.elapsedRealtime() - startedAt;
        long length = getEditDuration();
        if (now < length || length <= 0) {
            return now;
        }
        return looping ? now % length : length;
    }

    public long getEditDuration() {
        return end() - rangeStart;
    }

    public void setEditPreviewRanges(long startTime, long endTime, boolean start) {
        rangeStart = startTime;
        rangeEnd = endTime;
        position = 0;
        if (start) {
            resumeEditPreview();
        }
    }

    private long end() {
        return rangeEnd >= 0 ? Math.min(rangeEnd, fileDuration) : fileDuration;
    }

    public KSYMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public GLRender getGLRender() {
        return glRender;
    }

    public ImgTexFilterMgt getImgTexFilterMgt() {
        return filterMgt;
    }

    public void setScalingMode(int mode) {
        scalingMode = mode;
    }

    public void setScaleType(int type) {
        scaleType = type;
        cropRect = new RectF(0, 0, 1, 1);
    }

    public void setPreviewCrop(float left, float top, float right, float bottom) {
        cropRect = new RectF(left, top, right, bottom);
    }

    public RectF getPreviewCropRect() {
        return cropRect;
    }

    public boolean getIsLandscape() {
        return mediaPlayer.getVideoWidth() > mediaPlayer.getVideoHeight();
    }

    /**
     * In crop mode, the part of the video's long side that the scale type's ratio cuts off: a
     * 1080x1920 video in 3:4 keeps 0.75 of its height, so 0.25 can be moved.
     */
    public float getCropScale() {
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();
        if (scalingMode != SCALING_MODE_CROP || width <= 0 || height <= 0) {
            return 0f;
        }
        float ratio;
        switch (scaleType) {
            case SCALE_TYPE_9_16:
                ratio = 9f / 16f;
                break;
            case SCALE_TYPE_3_4:
                ratio = 3f / 4f;
                break;
            case SCALE_TYPE_1_1:
                ratio = 1f;
                break;
            default:
                return 0f;
        }
        float video = getIsLandscape() ? (float) height / width : (float) width / height;
        return video >= ratio ? 0f : 1f - video / ratio;
    }

    public Bitmap getVideoThumbnailAtTime(long timeMs, int width, int height, boolean highQuality) {
        return url == null ? null : probeTools.getVideoThumbnailAtTime(url, timeMs, width, height, !highQuality);
    }

    public String getVideoCodecMeta() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void setTargetResolution(int resolution) {
    }

    public void setVideoFps(float fps) {
    }

    public void setEncodeMethod(int method) {
    }

    public void setVideoCodecId(int codecId) {
    }

    public void setVideoEncodeProfile(int profile) {
    }

    public void setAudioKBitrate(int kBitrate) {
    }

    public void setVideoKBitrate(int kBitrate) {
    }

    /**
     * On a worker thread: info 2, the previewed file written to path in steps that move the
     * progress to 100, then info 3 with the path. A source that cannot be read gives error -1.
     */
    public void startCompose(final String path) {
        final String source = url;
        progress = 0;
        composeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                info(2);
                boolean stopped = false;
                File input = new File(String.valueOf(source));
                try {
                    InputStream in = new FileInputStream(input);
                    OutputStream out = new FileOutputStream(path);
                    try {
                        // The progress is faked from chunk counts: the buffer is about a tenth of
                        // the file, so a 1000-byte file takes 101-byte reads. That gives ten reads
                        // and a progress of 10, 20 and so on up to 90, then 99 from the cap, and
                        // 100 only after the copy ends.
                        byte[] buffer = new byte[(int) (input.length() / COMPOSE_STEPS + 1)];
                        int count;
                        while (!stopped && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            progress = Math.min(99, progress + 100 / COMPOSE_STEPS);
                            Thread.sleep(50);
                            stopped = composeThread != Thread.currentThread();
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                } catch (IOException e) {
                    if (errorListener != null) {
                        errorListener.onError(-1, 0);
                    }
                    return;
                } catch (InterruptedException e) {
                    stopped = true;
                }
                if (stopped) {
                    new File(path).delete();
                    info(4);
                    return;
                }
                progress = 100;
                composeThread = null;
                info(3, path);
            }
        });
        composeThread.start();
    }

    public void stopCompose() {
        Thread thread = composeThread;
        composeThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void release() {
        stopCompose();
        stopEditPreview();
    }

    private void info(int type, String... msgs) {
        if (infoListener != null) {
            infoListener.onInfo(type, msgs);
        }
    }
}
