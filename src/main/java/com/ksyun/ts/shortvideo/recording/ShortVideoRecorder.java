/*
 * Implements the short-video recording interface on top of ShortVideoKit. It drives the camera
 * preview, segment recording with optional merging, beauty and effect filters, background music,
 * volume and exposure. onInit must run first because it creates the kit; then the preview view is
 * set, and onResume/onPause/onDestroy follow the host lifecycle. Kit events come back through two
 * static listeners holding weak references. They update the shared recording, errorOccurred and
 * cameraFailed flags, and every message to the app is posted to the main-thread handler as a
 * Bundle.
 */
package com.ksyun.ts.shortvideo.recording;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ksyun.media.shortvideo.kit.KSYRecordKit;
import com.ksyun.media.streamer.capture.CameraCapture;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautySoftFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautySpecialEffectsFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautyStylizeFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterBase;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.logstats.StatsLogReport;
import com.ksyun.ts.shortvideo.core.ShortVideoKit;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.common.util.FileUtil;
import com.ksyun.ts.shortvideo.common.util.KLog;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoListener;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoRecording;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * 拍摄录制器
 */
public class ShortVideoRecorder implements IKSVSShortVideoRecording {

    /**
     * 短录制对象
     */
    private ShortVideoKit recordKit;
    private Context appContext;
    private GLSurfaceView previewView;
    private String outputPath;
    /**
     * 是否正在录制
     */
    private boolean recording = false;
    /**
     * listener
     */
    protected IKSVSShortVideoListener listener;
    /**
     * Bound to the main looper, so every listener callback and resetRunnable runs there; onDestroy
     * nulls it, which silently drops later notifications.
     */
    private Handler handler;
    /**
     * -1 means no volume has been set through setMuiscVolume; getMuiscVolume reports this value
     * whenever it is 0 or more.
     */
    private float musicVolume;
    /**
     * onInit sets this to -1, meaning no effect filter; applyFilters adds an effect only when it
     * is above 0.
     */
    private int filterId = 0;
    private boolean beautyEnabled;

    private RecordConfig config;
    private boolean bgmPlaying;
    /**
     * Set when a posted error runs; it suppresses the recorded and merge-complete notices until
     * start clears it.
     */
    private boolean errorOccurred;
    /**
     * Set by the camera error group and never reset by this class, so every later start fails with
     * -230003 for this instance.
     */
    private boolean cameraFailed;

    /**
     * 创建控制类
     *
     * @param context 上下文
     * @return IKSVSShortVideoRecording
     */
    public static IKSVSShortVideoRecording create(Context context) {
        return new ShortVideoRecorder(context);
    }

    private ShortVideoRecorder(Context context) {
        this.appContext = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onInit() {
        //加载配置信息
        config = new RecordConfig();

        // Everything else dereferences recordKit, so calling any other method before onInit
        // throws.
        recordKit = new ShortVideoKit(appContext);

        //初始化录制参数
        recordKit.setPreviewFps(config.previewFps);
        recordKit.setTargetFps(config.targetFps);
        recordKit.setVideoKBitrate(config.videoKBitrate);
        recordKit.setAudioKBitrate(config.audioKBitrate);
        recordKit.setPreviewResolution(config.previewResolution);
        recordKit.setTargetResolution(config.targetResolution);
        recordKit.setVideoCodecId(config.videoCodecId);
        recordKit.setEncodeMethod(config.encodeMethod);
        recordKit.setVideoEncodeProfile(config.videoEncodeProfile);
        recordKit.setRotateDegrees(config.rotateDegrees);
        recordKit.setEnableRepeatLastFrame(config.enableRepeatLastFrame);
        recordKit.setCameraFacing(config.cameraFacing);
        recordKit.setFrontCameraMirror(config.frontCameraMirror);

        // The listeners hold the recorder weakly, so the kit's references don't keep the recorder
        // alive.
        recordKit.setOnInfoListener(new RecordInfoListener(this));
        recordKit.setOnErrorListener(new RecordErrorListener(this));

        this.musicVolume = -1;
        this.filterId = -1;
        this.beautyEnabled = false;

        this.errorOccurred = false;
        recording = false;
    }

    @Override
    public void onResume() {
        recordKit.setDisplayPreview(previewView);
        recordKit.onResume();
        // Each resume rebuilds the filter chain with soft beauty on, and keeps the current
        // filterId.
        enableBeauty(true);
    }

    @Override
    public void onPause() {
        recordKit.onPause();
        // The camera preview is stopped only when neither kind of recording is active, so pausing
        // does not cut a recording short.
        if (!(recordKit.isRecording() || recordKit.isFileRecording())) {
            recordKit.stopCameraPreview();
        }
    }

    @Override
    public void onDestroy() {
        // Deletion runs on a computation thread, so it may finish after onDestroy has returned.
        deleteTempFiles();

        if (handler != null) {
            // Drops queued notifications and any pending resetRunnable before the listener goes
            // away.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        this.listener = null;
        if (recordKit != null) {
            recordKit.setOnInfoListener(null);
            recordKit.setOnErrorListener(null);
            previewView = null;
            // Passing the null view detaches the preview surface before release.
            recordKit.setDisplayPreview(previewView);
            recordKit.setOnLogEventListener(null);
            recordKit.release();
            recordKit = null;
        }
        this.recording = false;
    }

    private void deleteTempFiles() {
        // The single directory path is emitted as one item; an empty path is skipped below.
        Observable.fromArray(FileUtil.getTempVideoDirectory(appContext))
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) {
                if (!TextUtils.isEmpty(s)) {
                    KLog.e(TAG, "删除录制临时文件夹");
                    FileUtil.deleteDirectory(s);
                }
            }
        });
    }

    @Override
    public void setDisplayPreview(GLSurfaceView previewView) {
        this.previewView = previewView;
        recordKit.setDisplayPreview(this.previewView);
    }

    @Override
    public void start() {
        // A second start while the flag is set is refused; the flag clears on the stop event, on
        // an error, or 1 s after an error through resetRunnable.
        if (recording) {
            notifyError(-230004, "上次录制还没有结束", 0);
            return;
        }
        //摄像头打开失败，不允许录制
        if (cameraFailed) {
            notifyError(-230003, "摄像头打开失败，不允许录制", 0);
            return;
        }

        String outputDir = FileUtil.getTempVideoDirectory(appContext);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(outputDir);
        // Each segment gets its own file named <tempDir>/<current millis>.mp4.
        stringBuilder.append("/")
            .append(System.currentTimeMillis())
            .append(".mp4");
        outputPath = stringBuilder.toString();

        KLog.d(TAG, "record url:" + outputPath);

        // Cleared before starting, so an error from the previous take does not suppress this
        // take's recorded notice.
        errorOccurred = false;
        // The flag is set only when the kit accepts the path; a refused start reports -230005 and
        // leaves recording false.
        if (recordKit.startRecord(outputPath)) {
            recording = true;
            notifyInfo(RECORD_INFO_RECORDING, "录制开始", null);
        } else {
            notifyError(-230005, "短视频SDK未知异常，录制失败", 0);
        }
    }

    @Override
    public void startCameraPreview() {
        recordKit.startCameraPreview();
    }

    @Override
    public void stop(boolean merge) {
        // Without merging, only the current segment stops; with merging, the kit also receives an
        // output path of merger_<millis>.mp4 and mergeListener, which reports the merged file.
        if (!merge) {
            recordKit.stopRecord();
        } else {
            String outputDir = FileUtil.getTempVideoDirectory(appContext);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(outputDir)
                .append("/merger_")
                .append(System.currentTimeMillis())
                .append(".mp4");
            String mergePath = stringBuilder.toString();
            recordKit.stopRecord(mergePath, mergeListener);
        }
    }

    @Override
    public boolean isRecording() {
        // Returns the local flag, which can differ from the kit's own state for up to 1 s after an
        // error.
        return recording;
    }

    @Override
    public void setIKSVSShortVideoListener(IKSVSShortVideoListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSpeedClick(float speed) {
        if (recordKit != null) {
            recordKit.setRecordSpeed(speed);
        }
    }

    @Override
    public void enableBeauty(boolean enabled) {
        this.beautyEnabled = enabled;
        // A null FilterInfo makes applyFilters choose the effect kind from filterId alone.
        applyFilters(null);
    }

    @Override
    public void setFlash(boolean on) {
        if (recordKit != null) {
            recordKit.toggleTorch(on);
        }
    }

    @Override
    public boolean switchCamera() {
        if (recordKit != null) {
            recordKit.switchCamera();
        }
        // Returns true when the camera in use after the switch is not the front one.
        return !recordKit.isFrontCamera();
    }

    /**
     * Maps a 0 to 100 slider onto the camera's range. With min -4 and max 4, the step is 100/8 =
     * 12 in integer math, so 50 gives -4 + 50/12 = -4 + 4 = 0.
     */
    @Override
    public void setExposureCompensation(int value) {
        CameraCapture cameraCapture = recordKit.getCameraCapture();
        Camera.Parameters parameters = cameraCapture.getCameraParameters();
        if (parameters != null) {
            int minExposureCompensation = parameters.getMinExposureCompensation();
            int maxExposureCompensation = parameters.getMaxExposureCompensation();
            int exposureCompensation = parameters.getExposureCompensation();
            int exposureValue = minExposureCompensation;
            if (maxExposureCompensation > minExposureCompensation) {
                exposureValue += value / (100 / (maxExposureCompensation - minExposureCompensation));
            }
            // An unchanged value returns early, so the camera parameters are not rewritten.
            if (exposureValue == exposureCompensation) {
                return;
            }
            parameters.setExposureCompensation(exposureValue);
            cameraCapture.setCameraParameters(parameters);
        }
    }

    @Override
    public int getExposureCompensation() {
        int exposureValue = 0;
        CameraCapture cameraCapture = recordKit.getCameraCapture();
        Camera.Parameters parameters = cameraCapture.getCameraParameters();
        if (parameters != null) {
            int exposureCompensation = parameters.getExposureCompensation();
            int minExposureCompensation = parameters.getMinExposureCompensation();
            int maxExposureCompensation = parameters.getMaxExposureCompensation();
            if (maxExposureCompensation > minExposureCompensation) {
                // The inverse mapping truncates. With min -4, max 4 and a current value of 0, it
                // gives (0 + 4) * 12 = 48, not the 50 that was set.
                exposureValue = (exposureCompensation - minExposureCompensation) * (100 / (maxExposureCompensation - minExposureCompensation));
            }
        }
        return exposureValue;
    }

    @Override
    public void setFilter(FilterInfo filterInfo) {
        // An unknown type gives -1, which removes the effect filter and leaves only beauty, if
        // beauty is enabled.
        this.filterId = FilterUtils.getFilterId(filterInfo);
        applyFilters(filterInfo);
    }

    @Override
    public void setBackgroudMusic(MusicInfo musicInfo) {
        if (recordKit != null) {
            // Any playing track is stopped first, so a null MusicInfo or an empty path just stops
            // the music.
            if (bgmPlaying) {
                bgmPlaying = false;
                recordKit.stopBgm();
            }
            if (musicInfo != null && !TextUtils.isEmpty(musicInfo.getPath())) {
                bgmPlaying = true;
                recordKit.startBgm(musicInfo.getPath(), true);
            }
        }
    }

    @Override
    public CameraCapture getCameraCapture() {
        return recordKit.getCameraCapture();
    }

    private void applyFilters(FilterInfo filterInfo) {
        // The chain is rebuilt from scratch on every call: soft beauty first, with grind ratio
        // 0.5, then at most one effect filter.
        List<ImgTexFilterBase> filterList = new LinkedList<>();
        if (beautyEnabled) {
            ImgBeautySoftFilter beautyProFilter = new ImgBeautySoftFilter(recordKit.getGLRender());
            beautyProFilter.setGrindRatio(0.5f);
            filterList.add(beautyProFilter);
        }
        if (filterId>0) {
            boolean isBeauty = false;
            // Example: "Lomo" maps to id 7. Through setFilter, isBeautyFilter returns false, so
            // the stylize filter is chosen; a later applyFilters(null) gets false from
            // isBeautyId(7) and keeps stylize.
            if (filterInfo==null) {
                isBeauty = FilterUtils.isBeautyId(filterId);
            } else {
                isBeauty = FilterUtils.isBeautyFilter(filterInfo);
            }
            if (isBeauty)
                filterList.add(new ImgBeautySpecialEffectsFilter(recordKit.getGLRender(), appContext, filterId));
            else
                filterList.add(new ImgBeautyStylizeFilter(recordKit.getGLRender(), appContext, filterId));
        }
        if (filterList.size() > 0) {
            recordKit.getImgTexFilterMgt().setFilter(filterList);
        } else {
            // An empty chain is cleared by setting a null filter instead of passing an empty list.
            recordKit.getImgTexFilterMgt().setFilter((ImgTexFilterBase)null);
        }
    }

    @Override
    public void setVoiceVolume(float voiceVolume) {
        KLog.d(TAG, "调节原声音量:" + voiceVolume);
        if (recordKit != null) {
            recordKit.setVoiceVolume(voiceVolume);
        }
    }

    @Override
    public void setMuiscVolume(float musicVolume) {
        KLog.d(TAG, "调节背景音量:" + musicVolume);
        if (recordKit != null) {
            // The value is stored so that getMuiscVolume can report it; it is applied to both
            // channels of the player.
            this.musicVolume = musicVolume;
            recordKit.getAudioPlayerCapture().getMediaPlayer().setVolume(musicVolume, musicVolume);
        }
    }

    @Override
    public float getVoiceVolume() {
        float voiceVolume = 0f;
        if (recordKit != null) {
            voiceVolume = recordKit.getVoiceVolume();
        }
        KLog.d(TAG, "当前原声音量是:" + voiceVolume);
        return voiceVolume;
    }

    @Override
    public float getMuiscVolume() {
        float musicVolume = 0f;
        if (recordKit != null) {
            musicVolume = recordKit.getAudioPlayerCapture().getVolume();
        }
        // Once a volume has been set here, the stored value wins over the player's reported
        // volume.
        if (this.musicVolume >= 0 && this.musicVolume != musicVolume) {
            musicVolume = this.musicVolume;
        }
        KLog.d(TAG, "当前原声音量是:" + musicVolume);
        return musicVolume;
    }

    @Override
    public int getRecordedFilesCount() {
        if (recordKit != null) {
            return recordKit.getRecordedFilesCount();
        }
        return 0;
    }

    @Override
    public void deleteLastRecordFile() {
        // Deletes only when at least one segment exists, and deletes the most recent one.
        if (recordKit != null && recordKit.getRecordedFilesCount()>=1)
            recordKit.deleteRecordFile(recordKit.getLastRecordedFiles());
    }

    /**
     * 消除拍摄视频时手机屏幕的闪烁线
     */
    private void set50HzAntibanding() {
        CameraCapture cameraCapture = recordKit.getCameraCapture();
        Camera.Parameters parameters = cameraCapture.getCameraParameters();
        if (parameters != null) {
            // Nothing is applied when the camera has no parameters yet; the call is made after the
            // camera-init info event.
            parameters.setAntibanding("50hz");
            cameraCapture.setCameraParameters(parameters);
        }
    }

    /**
     * Turns kit info codes into state changes. Code 1000 applies anti-banding, and code 2 ends a
     * take by clearing recording.
     */
    static class RecordInfoListener implements KSYStreamer.OnInfoListener {
        private WeakReference<ShortVideoRecorder> recorderRef;

        RecordInfoListener(ShortVideoRecorder recorder) {
            this.recorderRef = new WeakReference<ShortVideoRecorder>(recorder);
        }

        @Override
        public void onInfo(int what, int msg1, int msg2) {
            ShortVideoRecorder recorder = recorderRef.get();
            switch (what) {
                case 1:
                    KLog.d(TAG, "KSY_STREAMER_OPEN_FILE_SUCCESS");
                    break;
                case 1000:
                    KLog.d(TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
                    //消除拍摄视频时手机屏幕的闪烁线
                    recorder.set50HzAntibanding();
                    break;
                case 1002:
                    break;
                case 2:
                    KLog.d(TAG, "KSY_STREAMER_FILE_RECORD_STOPPED");
                    recorder.recording = false;
                    if (!recorder.errorOccurred) {
                        // The pending reset is cancelled because the stop event has already
                        // cleared the flag; the recorded notice is sent only when no error was
                        // posted.
                        recorder.handler.removeCallbacks(recorder.resetRunnable);
                        recorder.notifyInfo(RECORD_INFO_RECORDED, "录制结束", null);
                    }
                    break;
                default:
                    KLog.d(TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                    break;
            }
        }
    }

    /**
     * Sorts kit error codes into three groups: recording failures that stop the take, camera
     * failures that block recording, and all other codes, which only clear the flag.
     */
    static class RecordErrorListener implements KSYStreamer.OnErrorListener {
        private WeakReference<ShortVideoRecorder> recorderRef;

        RecordErrorListener(ShortVideoRecorder recorder) {
            this.recorderRef = new WeakReference<ShortVideoRecorder>(recorder);
        }

        @Override
        public void onError(int what, int msg1, int msg2) {
            KLog.e(TAG, "录制视频出错，what=" + what + " msg1=" + msg1 + " msg2=" + msg2);
            ShortVideoRecorder recorder = recorderRef.get();
            if (recorder != null) {
                switch (what) {
                    // 录制过程出错，停止录制
                    case -4004:
                    case -4003:
                    case -4002:
                    case -4001:
                    case -4000:
                    case -2005:
                    case -2003:
                    case -1004:
                    case -1003: {
                        // Stops the segment without merging, then reports the kit code as both the
                        // error code and the detail.
                        recorder.stop(false);
                        recorder.notifyError(what, "录制错误，停止录制", what);
                    }
                    break;
                    // 摄像头无法打开
                    case -2007:
                    case -2006:
                    case -2002:
                    case -2001: {
                        // Sets cameraFailed so later starts are refused, and stops the preview.
                        recorder.notifyError(RECORD_ERROR_CAMERA_NOT_PERMISSION, "No CAMERA permission", what);
                        recorder.cameraFailed = true;
                        recorder.recording = false;
                        recorder.recordKit.stopCameraPreview();
                    }
                    break;
                    default: {
                        recorder.recording = false;
                        recorder.notifyError(what, "editor sdk error", what);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Does nothing without a listener or after onDestroy; the Bundle is built on the main thread,
     * and the path is added only when it is non-empty.
     */
    private void notifyInfo(final int status, final String message, final String recordPath) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, status);
                    bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, message);
                    if (!TextUtils.isEmpty(recordPath)) {
                        bundle.putString(RECORD_INFO_RECORD_VIDEO_PATH, recordPath);
                    }
                    listener.onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_RECORD, bundle);
                }
            });
        }
    }

    /**
     * errorOccurred is set when the posted runnable runs, not at call time. If recording is still
     * true then, resetRunnable clears it 1 s later so start works again.
     */
    private void notifyError(final int code, final String message, final int detail) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    errorOccurred = true;
                    Bundle bundle = new Bundle();
                    bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, message);
                    bundle.putInt(RECORD_ERROR_DETAILED_INFO, detail);
                    listener.onError(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_RECORD, code, bundle);
                    // reset for next record;
                    if (recording)
                        handler.postDelayed(resetRunnable, 1000 /* 1s */);
                }
            });
        }
    }

    /**
     * Posted 1 s after an error; the stop event cancels it because it clears the flag itself.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            recording = false;
        }
    };

    private StatsLogReport.OnLogEventListener logListener = new StatsLogReport.OnLogEventListener() {
        @Override
        public void onLogEvent(StringBuilder singleLogContent) {
            KLog.i(TAG, "***onLogEvent : " + singleLogContent.toString());
        }
    };

    /**
     * Called by the kit once merging ends. It hops to the main thread to check errorOccurred, and
     * notifyInfo then posts once more before the listener sees the merged path.
     */
    private KSYRecordKit.MergeFilesFinishedListener mergeListener = new KSYRecordKit.MergeFilesFinishedListener() {
        @Override
        public void onFinished(final String outputPath) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!errorOccurred) {
                            notifyInfo(RECORD_INFO_RECORD_COMPLETE, "合成完成", outputPath);
                        }
                    }
                });
            }
        }
    };
}
