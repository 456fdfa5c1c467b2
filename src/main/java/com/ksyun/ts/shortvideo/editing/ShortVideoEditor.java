/*
 * Wraps a KSYEditKit to preview a video in a loop with filters, cropping and a trimmed range, and
 * to compose the result into a timestamped file in the temp video directory. onInit builds the kit
 * and the shared MediaInfo and attaches the kit listeners, so it must run before the other calls.
 * onDestroy deletes the last composed file, stops and releases the kit, and clears the main-thread
 * handler. Kit errors and info codes reach the IKSVSShortVideoListener through posts on that
 * handler. A one-second timer reports the playback position, and a one-second progress poll starts
 * on kit status 2 and ends on status 4 or once the compose output has been probed. MediaInfo
 * collects a duration from the preview range or the timer and a size from the probe, and is sent
 * with the compose-finished event.
 */
package com.ksyun.ts.shortvideo.editing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.shortvideo.kit.KSYEditKit;
import com.ksyun.media.shortvideo.utils.ProbeMediaInfoTools;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautySoftFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautySpecialEffectsFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautyStylizeFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterBase;
import com.ksyun.ts.shortvideo.common.report.ErrorReporter;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.util.FileUtil;
import com.ksyun.ts.shortvideo.common.util.KLog;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoEditor;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoListener;
import com.ksyun.ts.shortvideo.recording.FilterUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedList;
import java.util.List;

/**
 * 短视频编辑类
 * 提供编辑预览、编辑合成等功能
 */

public class ShortVideoEditor implements IKSVSShortVideoEditor {

    /**
     * Created in onInit and set to null in onDestroy; the getters, the timer and the compose paths
     * check it for null before use.
     */
    private KSYEditKit editKit;
    private Context context;
    private String previewUrl;
    /**
     * Path of the most recent compose output; onDestroy deletes this file in the background.
     */
    private String composeOutputPath;
    /**
     * Bound to the main looper, so posted notifications and polling tasks run on the UI thread
     * whatever thread the kit calls back on; once nulled in onDestroy, nothing more is posted.
     */
    private Handler handler;
    /**
     * Filled by setEditPreviewRanges, the timer and the compose probe, then sent whole with the
     * compose-finished event.
     */
    private MediaInfo mediaInfo;
    /**
     * Set by pausePreview and cleared by startPreview and resumePreview; setScaleCut reads it to
     * resume playback before it changes the scale type.
     */
    private boolean paused;

    private EditConfig editConfig;
    private IKSVSShortVideoListener listener;
    private ProbeMediaInfoTools probeTools;
    private IKSVSShortVideoTimerListener timerListener;

    // 滤镜
    private int filterId = 0;
    /**
     * When true, applyFilter puts a soft beauty filter with grind ratio 0.5 ahead of any style
     * filter; onInit sets it to false.
     */
    private boolean softBeautyEnabled;

    public ShortVideoEditor(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    public static ShortVideoEditor create(Context context) {
        return new ShortVideoEditor(context);
    }

    @Override
    public void onInit() {
        editKit = new KSYEditKit(context);
        editKit.setOnErrorListener(errorListener);
        editKit.setOnInfoListener(infoListener);
        mediaInfo = new MediaInfo();
        // -1 means no style filter until setFilter supplies an id.
        filterId = -1;
        softBeautyEnabled = false;
    }

    @Override
    public void onResume() {
        editKit.onResume();
    }

    @Override
    public void onPause() {
        editKit.onPause();
    }

    @Override
    public void onDestroy() {
        // Deletion is queued before the kit is released and runs asynchronously on the computation
        // scheduler.
        deleteTempFile();

        editKit.stopEditPreview();
        editKit.release();
        editKit = null;
        // Removing every pending callback cancels timerTask and progressTask, and the null handler
        // then makes notifyError, notifyInfo and getVideoTimer skip posting.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void deleteTempFile() {
        // Nothing to delete until startCompose has set a path.
        if (TextUtils.isEmpty(composeOutputPath)) {
            return;
        }
        Observable.fromArray(composeOutputPath)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        KLog.e(TAG, "删除编辑临时文件：" + s);
                        FileUtil.deleteFile(s);
                    }
                });

    }

    @Override
    public void setDisplayPreview(GLSurfaceView surfaceView) {
        editKit.setDisplayPreview(surfaceView);
    }

    @Override
    public void startPreview(String url) {
        // paused is cleared even for a null or empty url, which leaves the kit untouched; a valid
        // url is remembered and previewed in a loop.
        paused = false;
        if (!TextUtils.isEmpty(url)) {
            previewUrl = url;
            editKit.setEditPreviewUrl(url);
            editKit.setLooping(true);
            editKit.startEditPreview();
        }
    }

    @Override
    public void stopPreview() {
        if (editKit != null) {
            editKit.stopEditPreview();
        }
    }

    @Override
    public void resumePreview() {
        paused = false;
        editKit.resumeEditPreview();
    }

    @Override
    public void pausePreview() {
        paused = true;
        editKit.pauseEditPreview();
    }

    @Override
    public void getVideoTimer(IKSVSShortVideoTimerListener listener) {
        timerListener = listener;
        // Removing before posting keeps a single timer loop running instead of starting another
        // one on each call; the new listener replaces the old one.
        if (handler != null) {
            handler.removeCallbacks(timerTask);
            handler.post(timerTask);
        }
    }

    @Override
    public void seekTo(long timestamp) {
        if (editKit != null) {
            editKit.seekTo(timestamp);
        }
    }

    @Override
    public void setFilter(FilterInfo filter) {
        // The id is stored first because applyFilter reads the field rather than its argument.
        filterId = FilterUtils.getFilterId(filter);
        applyFilter(filter);
    }

    @Override
    public void setScaleCut(int cutway, int ratio) {
        // The interface's crop constant maps to kit mode 3, best fit maps to 1, and any other
        // value maps to 0.
        int scalingMode;
        switch (cutway) {
            case SCALING_MODE_CROP:
                scalingMode = 3;
                break;
            case SCALING_MODE_BEST_FIT:
                scalingMode = 1;
                break;
            default:
                scalingMode = 0;
                break;
        }
        editKit.setScalingMode(scalingMode);

        int scaleType;
        // Each ratio constant maps to the kit's matching scale type; an unknown ratio becomes 0.
        switch (ratio) {
            case SCALE_TYPE_9_16:
                scaleType = KSYEditKit.SCALE_TYPE_9_16;
                break;
            case SCALE_TYPE_3_4:
                scaleType = KSYEditKit.SCALE_TYPE_3_4;
                break;
            case SCALE_TYPE_1_1:
                scaleType = KSYEditKit.SCALE_TYPE_1_1;
                break;
            default:
                scaleType = 0;
                break;
        }
        // When paused, EDITOR_INFO_RESUME_PLAYER is sent straight to the listener on the calling
        // thread and playback resumes before the new scale type is set; this path needs a listener
        // to have been registered.
        if (paused) {
            Bundle info = new Bundle();
            info.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, EDITOR_INFO_RESUME_PLAYER);
            info.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, "恢复预览");
            listener.onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_EDITOR, info);
            resumePreview();
        }
        editKit.setScaleType(scaleType);
    }

    @Override
    public int getVideoWidth() {
        // Returns 0 before onInit, after onDestroy, or while the kit has no player.
        if (editKit != null &&
                editKit.getMediaPlayer() != null) {
            return editKit.getMediaPlayer().getVideoWidth();
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        if (editKit != null &&
                editKit.getMediaPlayer() != null) {
            return editKit.getMediaPlayer().getVideoHeight();
        }
        return 0;
    }

    @Override
    public RectF getPreviewCropRect() {
        if (editKit != null) {
            return editKit.getPreviewCropRect();
        }
        return null;
    }

    @Override
    public float getCropScale() {
        if (editKit != null) {
            return editKit.getCropScale();
        }
        return 0f;
    }

    @Override
    public boolean isLandscape() {
        if (editKit != null){
            return editKit.getIsLandscape();
        }
        return false;
    }

    @Override
    public void setPreviewCrop(float startX, float startY, float endX, float endY) {
        if (editKit != null) {
            editKit.setPreviewCrop(startX, startY, endX, endY);
        }
    }

    @Override
    public void setIKSVSShortVideoListener(IKSVSShortVideoListener listener) {
        this.listener = listener;
    }

    @Override
    public long getEditPreviewDuration() {
        return editKit.getEditDuration();
    }

    @Override
    public void setEditPreviewRanges(long startTimeMs, long endTimeMs, boolean loopPreview) {
        // Duration is end minus start, e.g. 2000 to 7000 gives 5000 ms; it is recorded on
        // mediaInfo even when the kit is gone, so onInit must have run.
        mediaInfo.setDuration(endTimeMs - startTimeMs);
        if (editKit != null) {
            editKit.setEditPreviewRanges(startTimeMs, endTimeMs, loopPreview);
        }
    }

    @Override
    public Bitmap getVideoThumbnailAtTime(long timeMs, int width, int height, boolean highQuality) {
        if (editKit != null) {
            return editKit.getVideoThumbnailAtTime(timeMs, width, height, highQuality);
        }
        return null;
    }

    @Override
    public String getVideoCodecMeta() {
        if (editKit != null) {
            return editKit.getVideoCodecMeta();
        }
        return null;
    }

    @Override
    public void startCompose() {
        if (editKit == null) {
            return;
        }
        // Each compose starts from fresh default settings and a new output path.
        editConfig = new EditConfig();
        composeOutputPath = FileUtil.getTempVideoDirectory(context);

        editKit.setTargetResolution(editConfig.resolution);
        editKit.setVideoFps(editConfig.videoFps);
        editKit.setEncodeMethod(editConfig.encodeMethod);
        editKit.setVideoCodecId(editConfig.videoCodecId);
        editKit.setVideoEncodeProfile(editConfig.videoEncodeProfile);
        // The config holds bits per second, as the merge kit takes them; this kit takes kbit/s.
        editKit.setAudioKBitrate(editConfig.audioBitrate / 1000);
        // With the defaults this gives 48 kbit/s for audio and 600 kbit/s for video.
        editKit.setVideoKBitrate(editConfig.videoBitrate / 1000);

        // The path becomes "<temp dir>/<current millis>" and then gets an extension, so successive
        // composes write to different files.
        composeOutputPath += "/" + System.currentTimeMillis();

        // Codec id 3 gets a .gif extension and every other id gets .mp4; the default id of 1
        // yields .mp4.
        if (editConfig.videoCodecId == 3) {
            composeOutputPath += ".gif";
        } else {
            composeOutputPath += ".mp4";
        }

        try {
            // Only exceptions thrown synchronously here are reported, as -230002; failures
            // reported later by the kit arrive through errorListener.
            editKit.startCompose(composeOutputPath);
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(-230002, "视频合成失败，错误：" + e.getMessage());
        }
    }

    @Override
    public void stopCompose() {
        if (editKit != null) {
            editKit.stopCompose();
        }
    }

    /**
     * Builds a new filter chain on each call, replacing the previous one: soft beauty first if
     * enabled, then one style filter when filterId is positive and a filter is given, with
     * FilterUtils deciding between the special-effects and stylize kinds.
     */
    private void applyFilter(FilterInfo filter) {
        List<ImgTexFilterBase> filters = new LinkedList<>();
        // 加入磨皮效果
        if (softBeautyEnabled) {
            ImgBeautySoftFilter softFilter = new ImgBeautySoftFilter(editKit.getGLRender());
            softFilter.setGrindRatio(0.5f);
            filters.add(softFilter);
        }
        // 加入风格效果
        if (filterId > 0 && filter != null) {
            if (FilterUtils.isBeautyFilter(filter)) {
                filters.add(new ImgBeautySpecialEffectsFilter(editKit.getGLRender(), context, filterId));
            } else {
                filters.add(new ImgBeautyStylizeFilter(editKit.getGLRender(), context, filterId));
            }
        }
        if (filters.size() > 0) {
            editKit.getImgTexFilterMgt().setFilter(filters);
        } else {
            // An empty chain clears filtering; the cast picks the single-filter overload of
            // setFilter.
            editKit.getImgTexFilterMgt().setFilter((ImgTexFilterBase) null);
        }
    }

    /**
     * The listener is checked when the post runs, not when it is queued, so an error is dropped if
     * the listener is missing at that moment or the handler is already gone.
     */
    private void notifyError(final int type, final String message) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Bundle info = new Bundle();
                        info.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, message);
                        listener.onError(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_EDITOR, type, info);
                    }
                }
            });
        }
    }

    /**
     * Same delivery rules as notifyError: posted to the main thread, and dropped with no handler
     * or listener.
     */
    private void notifyInfo(final Bundle info) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_EDITOR, info);
                    }
                }
            });
        }
    }

    /***
     * 定时器刷新时长
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling when no timer listener is set or the kit has been
            // released, which ends the loop until getVideoTimer posts it again.
            if (timerListener == null || editKit == null) {
                return;
            }
            KSYMediaPlayer player = editKit.getMediaPlayer();
            long totalDuration = editKit.getEditDuration();
            // Reports only while playing; when paused or stopped it just reschedules.
            if (player != null && player.isPlaying()) {
                long currentTime = editKit.getEditPreviewCurrentPosition();
                // Records the preview's length, which a compose keeps when its probe finds no
                // duration.
                mediaInfo.setDuration(totalDuration);
                // Clamping keeps both values between 0 and the total, e.g. a position of 5200 with
                // a total of 5000 is reported as 5000.
                totalDuration = totalDuration < 0 ? 0 : totalDuration;
                currentTime = currentTime < 0 ? 0 : currentTime;
                currentTime = currentTime > totalDuration ? totalDuration : currentTime;
                timerListener.onTimer(currentTime, totalDuration);
            }
            if (handler != null) {
                // Reschedules itself once a second for as long as the handler exists.
                handler.postDelayed(timerTask, 1000);
            }

        }
    };

    /***
     * 编辑失败监听
     */
    private KSYEditKit.OnErrorListener errorListener = new KSYEditKit.OnErrorListener() {
        @Override
        public void onError(int error, long param) {
            // Error -1 is also sent to ErrorReporter as -230001; every error code, -1 included,
            // goes to the listener with the param as its message text.
            switch (error) {
                case -1:
                    KLog.d(TAG, "短视频编辑鉴权失败：" + error + ",附加信息：" + param);
                    ErrorReporter.getInstance(context).report(-230001, "视频合成失败");
                    break;
                default:
                    break;
            }
            KLog.d(TAG, "短视频编辑失败，错误码：" + error + ",附加信息：" + param);
            notifyError(error, String.valueOf(param));
        }
    };

    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduling comes first, so the poll keeps running even when no listener or kit is
            // present; it ends only when infoListener or onDestroy removes it.
            handler.postDelayed(progressTask, 1000);
            if (listener != null && editKit != null) {
                int progress = editKit.getProgress();
                // The kit's progress is clamped to 0..100, e.g. 130 is reported as 100 and -5 as
                // 0.
                progress = progress < 0 ? 0 : progress;
                progress = progress > 100 ? 100 : progress;
                listener.onProgress(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_EDITOR, EDITOR_PROGRESS_VIDEO_PLAYER_TIMER, progress);
            }
        }
    };

    private KSYEditKit.OnInfoListener infoListener = new KSYEditKit.OnInfoListener() {
        @Override
        public Object onInfo(int info, String... args) {
            // Status 2 starts the progress poll, 3 carries the output path in args[0] and triggers
            // the probe, and 4 stops the poll; every status except 3 is forwarded to the listener
            // as a plain status bundle.
            switch (info) {
                case 2:
                    handler.post(progressTask);
                    break;
                case 3:
                    // The probe helper is created lazily and reused for later composes.
                    if (probeTools == null) {
                        probeTools = new ProbeMediaInfoTools();
                    }

                    // The probe runs asynchronously; its callback records the url, takes width and
                    // height from the first video stream if there is one, and replaces the
                    // duration only when the probed value is positive, so otherwise the duration
                    // from the preview range or the timer stays.
                    probeTools.probeMediaInfo(args[0], new ProbeMediaInfoTools.ProbeMediaInfoListener() {
                        @Override
                        public void probeMediaInfoFinished(ProbeMediaInfoTools.MediaInfo info) {
                            mediaInfo.setUrl(args[0]);
                            if (info.videoStreams != null && info.videoStreams.size() > 0) {
                                mediaInfo.setWidth(info.videoStreams.get(0).getVideoWidth());
                                mediaInfo.setHeight(info.videoStreams.get(0).getVideoHeight());
                            }
                            if (info.duration > 0) {
                                mediaInfo.setDuration(info.duration);
                            }
                            // Progress polling stops only after the probe has finished, so
                            // progress events can continue while the output is being probed.
                            handler.removeCallbacks(progressTask);
                            Bundle bundle = new Bundle();
                            bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, EDITOR_INFO_COMPOSE_FINISHED);
                            bundle.putSerializable(EDITOR_INFO_COMPOSE, mediaInfo);
                            notifyInfo(bundle);
                        }
                    });
                    // Returning here skips the plain status forward below, so for status 3 the
                    // listener gets only the compose-finished bundle with mediaInfo.
                    return null;
                case 4:
                    handler.removeCallbacks(progressTask);
                    break;
                default:
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, info);
            notifyInfo(bundle);
            return null;
        }
    };
}
