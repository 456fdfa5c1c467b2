// Stand-in for the short-video SDK's media probe: it reads a file's duration, bitrate, video size
// and frames through android.media.MediaMetadataRetriever.
package com.ksyun.media.shortvideo.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.ksyun.media.player.misc.KSYProbeMediaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Each call opens its own MediaMetadataRetriever and releases it in finally. probeMediaInfo calls
 * its listener on the caller's thread before it returns. A file that cannot be read, or a key that
 * is missing, leaves zeros and no video stream instead of an error.
 */
public class ProbeMediaInfoTools {

    public static class MediaInfo {
        public List<KSYProbeMediaInfo.KSYProbeMediaData> videoStreams = new ArrayList<>();
        public long duration;
        public int bitrate;
    }

    public interface ProbeMediaInfoListener {
        void probeMediaInfoFinished(MediaInfo info);
    }

    public void probeMediaInfo(String path, ProbeMediaInfoListener listener) {
        MediaInfo info = new MediaInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info.duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            info.bitrate = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            int width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width > 0 && height > 0) {
                info.videoStreams.add(new KSYProbeMediaInfo.KSYProbeMediaData(width, height));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        listener.probeMediaInfoFinished(info);
    }

    /**
     * A width or height of 0 keeps the frame's own size. Null when the file has no frame there.
     */
    public Bitmap getVideoThumbnailAtTime(String path, long timeMs, int width, int height, boolean fastSeek) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000,
                    fastSeek ? MediaMetadataRetriever.OPTION_CLOSEST_SYNC : MediaMetadataRetriever.OPTION_CLOSEST);
            if (frame != null && width > 0 && height > 0) {
                frame = Bitmap.createScaledBitmap(frame, width, height, true);
            }
            return frame;
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
