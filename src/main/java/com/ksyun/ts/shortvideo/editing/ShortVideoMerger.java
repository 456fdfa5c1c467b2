/*
 * Merges a list of videos into one MP4 with a KSYMergeKit set up from a default EditConfig, or
 * hands a single file back directly. onInit builds and configures the kit and the main-thread
 * handler, so it must precede start, and onDestroy releases the kit and cancels polling. start
 * launches a 500 ms progress poll held in progressSubscription, which also acts as the busy flag,
 * and notifyComplete, notifyError and stop dispose it. A single input is returned as it is if its
 * MIME type is allowed, remuxed to MP4 if its path ends in m3u8, and rejected otherwise. Results
 * reach the listener as MERGE_INFO_COMPLETE carrying the output path, or as onError, both posted
 * on the main thread.
 */
package com.ksyun.ts.shortvideo.editing;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ksyun.media.shortvideo.kit.KSYMergeKit;
import com.ksyun.media.shortvideo.kit.KSYRemuxKit;
import com.ksyun.ts.shortvideo.common.util.FileUtil;
import com.ksyun.ts.shortvideo.common.util.KLog;
import com.ksyun.ts.shortvideo.common.util.UriUtils;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoListener;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoMerge;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 短视频合并类
 */

public class ShortVideoMerger implements IKSVSShortVideoMerge{

    private Context context;
    private IKSVSShortVideoListener listener;
    private Handler handler;
    private KSYMergeKit mergeKit;
    /**
     * Non-null while a merge runs; start refuses a second merge with -2 until completion, an error
     * or stop clears it.
     */
    private Disposable progressSubscription;
    /**
     * Built in the constructor and read once by onInit.
     */
    private EditConfig mergeConfig;
    /**
     * Matched exactly and case-sensitively by isSupportedMime.
     */
    private String [] allowedMimeTypes = {
            "video/mp4", "video/ext-mp4",
            "video/3gpp", "video/quicktime"};


    public ShortVideoMerger(Context context) {
        this.context = context;
        mergeConfig = new EditConfig();
    }

    public static ShortVideoMerger create(Context context) {
        return new ShortVideoMerger(context);
    }

    @Override
    public void onInit() {
        mergeKit = new KSYMergeKit(context);
        mergeKit.setOnErrorListener(errorListener);
        mergeKit.setOnInfoListener(infoListener);
        mergeKit.setEncodeMethod(mergeConfig.encodeMethod);
        // With the defaults the output is 480×480 at 15 fps.
        mergeKit.setTargetResolution(mergeConfig.targetWidth, mergeConfig.targetHeight);
        mergeKit.setVideoBitrate(mergeConfig.videoBitrate);
        mergeKit.setScaleMode(2);
        mergeKit.setAudioBitrate(mergeConfig.audioBitrate);
        mergeKit.setAudioChannels(mergeConfig.audioChannels);
        mergeKit.setAudioSampleRate(mergeConfig.audioSampleRate);
        mergeKit.setVideoFps(mergeConfig.videoFps);

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        if (mergeKit != null) {
            mergeKit.release();
        }
        if (progressSubscription != null) {
            progressSubscription.dispose();
            progressSubscription = null;
        }
        // Once the handler is null, a late notifyComplete or notifyError still disposes the poll
        // but posts nothing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public int start(final List<String> mergeList) {
        // Returns -1 for an empty list and -2 while busy; a null list throws NullPointerException
        // here. A return of 0 only means the work was started, and results come through the
        // listener.
        if (mergeList.size() <= 0) {
            return -1;
        }
        if (progressSubscription != null) {
            KLog.e(TAG, "上次合成还在进行中");
            return -2;
        }
        // 订阅进度获取轮询
        progressSubscription = Observable.interval(500, 500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        int currentProgress = 0;
                        int currentTransFileId = 0;
                        if (mergeKit != null) {
                            currentProgress = (int)mergeKit.getTranscodeProgress();
                            currentTransFileId = mergeKit.getCurrentTransFileId();
                        }
                        if (listener != null) {
                            // Each file is worth an equal share and the current file adds its own
                            // progress scaled to that share, e.g. with 4 files, file id 3 at 50
                            // gives (3-1)*25 + 50/4 = 62.5, reported as 62. Only the upper bound
                            // is clamped.
                            int progress = (int) ((currentTransFileId - 1) * (100.0f / mergeList.size()) + (float) currentProgress / mergeList.size());
                            progress = progress > 100 ? 100 : progress;
                            listener.onProgress(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_MERGE, MERGE_PROGRESS, progress);
                        }
                    }
                });
        // The single-file path is taken only when a listener is set; without one, even a single
        // file goes through the merge kit.
        if (mergeList.size() == 1 && listener != null) {
            startSingleFile(Uri.parse(mergeList.get(0)));
        } else {
            // The timestamped name keeps merges from overwriting each other; the kit reports this
            // path back as the info 100 parameter.
            final String path = FileUtil.getTempVideoDirectory(context) + "/mergedFile" + System.currentTimeMillis() + ".mp4";
            mergeKit.start(mergeList, path, null, true);
        }
        return 0;
    }

    /**
     * Resolves the Uri to a path and a MIME type; an allowed type completes at once with the
     * original path and nothing is copied. Any exception, including a null path reaching endsWith,
     * is reported as -1001 with the exception message.
     */
    private void startSingleFile(Uri uri) {
        KLog.i(TAG, "Uri = " + uri.toString());
        try {
            String path = UriUtils.getPath(context, uri);
            String mime = UriUtils.getMimeType(context, uri);
            if (!TextUtils.isEmpty(mime) && isSupportedMime(mime)) {
                notifyComplete(false, path);
            } else if (path.endsWith("m3u8")) {
                // The fixed file name means each remux overwrites the previous output.
                final String outputPath = FileUtil.getTempVideoDirectory(context) + "/newRemux.mp4";
                KSYRemuxKit remuxKit = new KSYRemuxKit();
                remuxKit.setOnInfoListener(new KSYRemuxKit.OnInfoListener() {
                    @Override
                    public void onInfo(KSYRemuxKit remuxKit, int what, String para) {
                        switch (what) {
                            // Info 101 is the only code acted on: it releases the remuxer and
                            // reports the fixed output path as complete.
                            case 101:
                                remuxKit.release();
                                notifyComplete(false, outputPath);
                                break;
                            default:
                                break;
                        }
                    }
                });
                remuxKit.setOnErrorListener(new KSYRemuxKit.OnErrorListener() {
                    @Override
                    public void onError(KSYRemuxKit remuxKit, int type, long msg) {
                        // Any remux error releases the remuxer and is forwarded with its type as
                        // the code and msg as text.
                        remuxKit.release();
                        notifyError(type, String.valueOf(msg));
                    }
                });
                remuxKit.start(path, outputPath);
            } else {
                KLog.e(TAG, "Do not support this file, please select other File ");
                // Neither an allowed MIME type nor an m3u8 path, so the input is rejected with
                // -1000.
                notifyError(-1000, "Do not support this file, please select other File ");
            }
        } catch (Exception e) {
            KLog.e(TAG, "File select error:" + e);
            notifyError(-1001, e.getMessage());
        }
    }

    private boolean isSupportedMime(String mime) {
        for (int i = 0; i < allowedMimeTypes.length; ++i) {
            if (mime.equals(allowedMimeTypes[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void stop() {
        if (progressSubscription != null) {
            progressSubscription.dispose();
            progressSubscription = null;
        }
        mergeKit.stop();
    }

    @Override
    public void setIKSVSShortVideoListener(IKSVSShortVideoListener listener) {
        this.listener = listener;
    }

    private void notifyComplete(boolean isCancel, final String path) {
        // Disposing before posting clears the busy flag at once and stops further progress ticks;
        // isCancel does not change what is sent.
        if (progressSubscription != null) {
            progressSubscription.dispose();
            progressSubscription = null;
        }
        if (handler != null && listener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 完成合并，传递文件路径
                    Bundle info = new Bundle();
                    info.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, MERGE_INFO_COMPLETE);
                    info.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, path);
                    listener.onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_MERGE, info);


                }
            });
        }
    }

    public void notifyError(final int error, final String message){
        // Clears the busy flag in the same way as notifyComplete before posting the error.
        if (progressSubscription != null) {
            progressSubscription.dispose();
            progressSubscription = null;
        }
        if (handler != null && listener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle info = new Bundle();
                    info.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, message);
                    listener.onError(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_MERGE, error, info);
                }
            });
        }
    }

    private KSYMergeKit.OnErrorListener errorListener = new KSYMergeKit.OnErrorListener() {
        @Override
        public void onError(int what, int errno, long msg) {
            KLog.e(TAG, "Transcode failed: " + what + "， reason:" + errno);
            // Only codes -100 and 101 reach the listener, with errno as the message; other codes
            // are only logged and progressSubscription stays set.
            switch (what) {
                case -100:
                case 101:
                    notifyError(what, String.valueOf(errno));
                    break;
                default:
                    break;
            }
        }
    };

    private KSYMergeKit.OnInfoListener infoListener = new KSYMergeKit.OnInfoListener() {
        @Override
        public void onInfo(int what, String para) {
            switch (what) {
                case 2:
                    KLog.d(TAG, "onInfo: stopped by user");
                    // Status 40003 is sent straight from the kit's callback thread, not through
                    // the handler, and only when a listener is set.
                    Bundle info = new Bundle();
                    info.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, MERGE_INFO_STOP);
                    info.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, para);
                    if (listener != null) {
                        listener.onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_MERGE, info);
                    }
                    break;
                // Info 100 carries the merged file path, which is passed on as the completion
                // result.
                case 100:
                    notifyComplete(false, para);
                    break;

                case 1:
                    KLog.d(TAG, "onInfo: " + para);
                    break;
                default:
                    break;
            }
        }
    };

}
