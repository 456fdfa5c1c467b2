/*
 * Implements the short-video upload kit: copying a video into the camera directory, grabbing
 * thumbnails, probing media info, and uploading either a video with its cover or any other file. A
 * video upload runs as a chain: write the cover bitmap to a temp PNG, fetch the upload config for
 * the key, upload the video through ObjectUploader, then upload the cover, then post the video
 * record, and finally report completion and delete the temp cover. The uploading flag lets
 * stopUpload cut the chain between steps. Listener callbacks for uploads are posted to a
 * main-thread handler, and release() clears the handler, listener and clients so later results are
 * dropped.
 */
package com.ksyun.ts.shortvideo.upload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ksyun.media.shortvideo.utils.ProbeMediaInfoTools;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.ResponseError;
import com.ksyun.ts.shortvideo.common.model.UploadConfig;
import com.ksyun.ts.shortvideo.common.api.RemoteDataClient;
import com.ksyun.ts.shortvideo.common.util.FileUtil;
import com.ksyun.ts.shortvideo.common.util.KLog;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoListener;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoUpload;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortVideoUploader implements IKSVSShortVideoUpload {
    private Context context;
    private RemoteDataClient apiClient;
    /**
     * Set together with emitter while a thumbnail stream is live; getVideoThumbnail pushes new
     * times into that stream instead of starting another, and both fields are cleared when a
     * bitmap or an error arrives.
     */
    private Disposable thumbnailDisposable;
    private ProbeMediaInfoTools probeTools;
    private ObservableEmitter<Long> emitter;
    /**
     * Main-looper handler that every upload notification is posted through; once release() sets it
     * to null, notifications and probe results are skipped.
     */
    private Handler handler;
    private IKSVSShortVideoListener listener;
    /**
     * True from uploadVideo until stopUpload; each step of the video chain checks it before going
     * on. uploadOtherFile neither sets nor checks it.
     */
    private AtomicBoolean uploading = new AtomicBoolean(false);
    /**
     * Makes a failed config request report only once. uploadVideo() and uploadOtherFile() reset
     * it, so each upload can report its own first failure.
     */
    private ResponseError lastError;
    /**
     * Passed as the second value of onProgress: UPLOAD_PROGRESS_VIDEO for uploadVideo(),
     * UPLOAD_PROGRESS_FILE for uploadOtherFile().
     */
    private int uploadType;
    private ObjectUploader objectUploader;
    /**
     * Array given to uploadVideo and forwarded unchanged to postVideoInfo in the last step of the
     * chain.
     */
    private int[] sizes;
    // object key of the uploaded video, reported together with the cover once that is uploaded
    private String videoObjectKey;

    public static ShortVideoUploader create(Context context) {
        return new ShortVideoUploader(context);
    }

    private ShortVideoUploader(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        apiClient = new RemoteDataClient(context);
        objectUploader = new ObjectUploader();
    }

    @Override
    public void saveLocal(String path, String name) {
        // The copy always lands at <camera dir>/<name>.mp4, whatever the source format.
        final String targetPath = FileUtil.getCameraDirectory(context) + "/" + name + ".mp4";
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The listener is captured weakly at call time, so a listener set later is not told and
        // one that has been collected is skipped.
        final WeakReference<IKSVSShortVideoListener> reference = new WeakReference<>(listener);
        // The copy and the media-scanner broadcast, which makes the file show up in the gallery,
        // run on the io scheduler; the result is delivered on the main thread.
        Observable.fromArray(path).observeOn(Schedulers.io()).map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String path) throws Exception {
                boolean result = FileUtil.copyFile(path, targetPath);
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(targetPath));
                scanIntent.setData(uri);
                context.sendBroadcast(scanIntent);
                return result;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean result) throws Exception {
                if (result && reference != null
                        && reference.get() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, UPLOAD_INFO_SAVE_LOCAL);
                    bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, targetPath);
                    reference.get().onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_UPLOAD, bundle);
                } else  {
                    // A failed copy is reported as UPLOAD_ERROR_SAVE_LOCAL with the target path in
                    // the message.
                    if (reference.get() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, "保存失败，视频路径是:" + targetPath);
                        reference.get().onError(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_UPLOAD,
                                UPLOAD_ERROR_SAVE_LOCAL, bundle);
                    }
                }
            }
        });
    }

    @Override
    public void getVideoThumbnail(final String path, final long time, final IKSVSShortVideoUpload.IKSVSShortVideoInfoListener listener) {
        final WeakReference<IKSVSShortVideoInfoListener> reference = new WeakReference<>(listener);
        if (probeTools == null) {
            probeTools = new ProbeMediaInfoTools();
        }
        // When a stream is already live the new time is only pushed into it, so path and listener
        // stay those of the call that built it; throttleLast keeps just the latest time in each
        // 200 ms window, so rapid seeks cause one decode per window.
        if (emitter != null && thumbnailDisposable != null) {
            emitter.onNext(time);
        } else {
            thumbnailDisposable = Observable.create(new ObservableOnSubscribe<Long>() {
                @Override
                public void subscribe(ObservableEmitter<Long> e) throws Exception {
                    emitter = e;
                    emitter.onNext(time);
                }
            }).throttleLast(200, TimeUnit.MILLISECONDS).observeOn(Schedulers.computation()).map(new Function<Long, Bitmap>() {
                @Override
                public Bitmap apply(Long time) throws Exception {
                    // The frame is decoded on the computation scheduler; RxJava 2 does not allow
                    // map to return null, so a null frame ends in the error consumer rather than
                    // in accept.
                    return probeTools.getVideoThumbnailAtTime(path, time, 0, 0, true);
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
                @Override
                public void accept(Bitmap bitmap) throws Exception {
                    // Clearing both fields after the first result means the next call builds a
                    // fresh stream.
                    emitter = null;
                    thumbnailDisposable = null;
                    if (reference.get() != null && bitmap != null) {
                        reference.get().onVideoThumbnail(bitmap);
                    }

                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    emitter = null;
                    thumbnailDisposable = null;
                    KLog.e(IKSVSShortVideoUpload.TAG, "获取图片为空" + throwable.getMessage());
                }
            });
        }
    }

    @Override
    public void setIKSVSShortVideoListener(IKSVSShortVideoListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        // The upload chain is stopped first, then any live thumbnail stream is completed and
        // disposed before its fields are cleared.
        stopUpload();
        if (emitter != null && thumbnailDisposable != null && !thumbnailDisposable.isDisposed()) {
            emitter.onComplete();
            thumbnailDisposable.dispose();
        }
        thumbnailDisposable = null;
        emitter = null;
        if (handler != null) {
            // Removes notifications already posted but not yet run; with the handler null
            // afterwards, later notify calls do nothing.
            handler.removeCallbacksAndMessages(null);
        }
        listener = null;
        handler = null;
        if (apiClient != null) {
            apiClient.cancelRequests();
            apiClient = null;
        }
        if (probeTools != null) {
            probeTools = null;
        }
        if (objectUploader != null) {
            objectUploader.release();
        }
        objectUploader = null;
    }

    /**
     * Deletes the temp cover PNG on the computation scheduler after the video record is posted; an
     * empty cover path is skipped.
     */
    private void deleteCoverFile(final MediaInfo mediaInfo) {
        Observable.fromArray(mediaInfo.getCover()).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String cover) throws Exception {
                if (!TextUtils.isEmpty(cover)) {
                    KLog.e(IKSVSShortVideoUpload.TAG, "删除上传临时文件：" + cover);
                    FileUtil.deleteFile(cover);
                }
            }
        });
    }

    @Override
    public void getVideoInfo(final String path, final IKSVSShortVideoInfoListener infoListener) {
        if (probeTools == null) {
            probeTools = new ProbeMediaInfoTools();
        }
        // The probe result is reposted to the main handler before the listener sees it; width and
        // height come from the first video stream and stay 0 when there is none.
        probeTools.probeMediaInfo(path, new ProbeMediaInfoTools.ProbeMediaInfoListener() {
            @Override
            public void probeMediaInfoFinished(final ProbeMediaInfoTools.MediaInfo info) {
                // After release there is no handler, and the result is dropped.
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (infoListener != null) {
                            int width = 0;
                            int height = 0;
                            if (info.videoStreams != null && info.videoStreams.size() > 0) {
                                width = info.videoStreams.get(0).getVideoWidth();
                                height = info.videoStreams.get(0).getVideoHeight();
                            }
                            infoListener.onVideoInfo(info.duration, width,
                                    height,
                                    info.bitrate);
                        }
                    }
                });
            }
        });

    }

    /**
     * Writes the bitmap to <temp dir>/<current millis>.png on the io scheduler and sets it as the
     * cover only if the write succeeds. This runs alongside the config request, and the cover path
     * is read once the video upload finishes; if it is still empty then, the chain ends with
     * -210002.
     */
    private void saveCover(final Bitmap cover, final MediaInfo mediaInfo) {
        final String coverPath = FileUtil.getTempVideoDirectory(context)
                + "/" + System.currentTimeMillis() + ".png";
        Observable.fromArray(cover).observeOn(Schedulers.io())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        if (FileUtil.saveBitmap(bitmap, coverPath)) {
                            mediaInfo.setCover(coverPath);
                        }
                    }
                });
    }

    @Override
    public void uploadOtherFile(final String filePath, final String key) {
        // A missing file is reported right away with -210003 and no request is made.
        if (!FileUtil.isFileExists(filePath)) {
            notifyError(-210003, "目录不存在或者是一个文件");
            return;
        }

        uploadType = UPLOAD_PROGRESS_FILE;
        lastError = null;

        if (apiClient == null) {
            KLog.e(TAG, "release 后需要重新创建对象");
        }

        apiClient.fetchUploadConfig(key, new RemoteDataClient.ResponseCallback<UploadConfig>() {
            @Override
            public void onSuccess(final UploadConfig config) {
                if (config != null) {
                    objectUploader.upload(context, key, filePath, config.getCustomDir(),
                            config.getCustomName(), config.getBucket(), config.getEndpoint(),
                            config.getAcl(), new ObjectUploader.UploadListener() {
                                @Override
                                public void onUploaded(String object) {
                                    notifySuccess("http://" + config.getDomain() + "/" + object);
                                }

                                @Override
                                public void onError(ResponseError error) {
                                    reportError(error);
                                }

                                @Override
                                public void onProgress(int progress) {
                                    notifyProgress(progress);
                                }
                            });
                }
            }

            @Override
            public void onFailed(ResponseError error) {
                if (lastError == null) {
                    lastError = error;
                    reportError(lastError);
                }
            }
        });
    }

    /**
     * Uploads one stage of the video chain: with isCover false the file at mediaInfo.getUrl()
     * under the video dir and name, with isCover true the cover file under the cover dir and name.
     * Trace: video done, key stored in videoObjectKey, this method runs again with isCover true,
     * and the cover's success calls uploadVideoInfo with both keys.
     */
    private void uploadFile(final UploadConfig config, final String key, final MediaInfo mediaInfo,
                            final boolean isCover) {
        String objectPrefix = config.getVideoDir();
        String name = config.getVideoName();
        String filePath = mediaInfo.getUrl();
        if (isCover) {
            objectPrefix = config.getCoverDir();
            name = config.getCoverName();
            filePath = mediaInfo.getCover();
        }
        objectUploader.upload(context, key, filePath, objectPrefix, name, config.getBucket(), config.getEndpoint(),
                config.getAcl(), new ObjectUploader.UploadListener() {
                    @Override
                    public void onUploaded(String object) {
                        // Results that arrive after stopUpload are ignored, so the chain does not
                        // move on.
                        if (!uploading.get()) {
                            return;
                        }
                        if (isCover) {
                            uploadVideoInfo(key, config.getAcl(), videoObjectKey, object, mediaInfo);
                        } else {
                            videoObjectKey = object;
                            if (!TextUtils.isEmpty(mediaInfo.getCover())) {
                                uploadFile(config, key, mediaInfo, true);
                            } else {
                                notifyError(-210002, "保存图片失败");
                            }
                        }
                    }

                    @Override
                    public void onError(ResponseError error) {
                        reportError(error);
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Only video progress is forwarded; the cover upload reports none.
                        if (!isCover) {
                            notifyProgress(progress);
                        }
                    }
                });
    }

    @Override
    public void uploadVideo(final String key, final MediaInfo mediaInfo, final Bitmap cover, final int[] sizes) {
        uploadType = UPLOAD_PROGRESS_VIDEO;
        lastError = null;
        this.sizes = sizes;
        uploading.set(true);
        saveCover(cover, mediaInfo);
        if (apiClient == null) {
            KLog.e(TAG, "release 后需要重新创建对象");
        }
        apiClient.fetchUploadConfig(key, new RemoteDataClient.ResponseCallback<UploadConfig>() {
            @Override
            public void onSuccess(UploadConfig config) {
                if (config != null && uploading.get()) {
                    uploadFile(config, key, mediaInfo, false);
                }
            }

            @Override
            public void onFailed(ResponseError error) {
                if (lastError == null) {
                    lastError = error;
                    reportError(lastError);
                }
            }
        });
    }

    @Override
    public void stopUpload() {
        // Clearing the flag makes pending chain callbacks return early; releasing ObjectUploader
        // drops its helpers so they are rebuilt on the next upload.
        uploading.set(false);
        if (objectUploader != null) {
            objectUploader.release();
        }
    }

    /**
     * Logs the server error and forwards its code and message to the listener through notifyError.
     */
    private void reportError(ResponseError error) {
        KLog.e(TAG, "视频上传失败，失败原因是:" + error.toString());
        notifyError(error.getErrorCode(), error.getMessage());
    }

    /**
     * The listener is read when the runnable runs on the main thread, so a listener cleared in
     * between receives nothing.
     */
    private void notifyError(final int errorCode, final String message) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, message);
                        listener.onError(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_UPLOAD, errorCode,
                                bundle);
                    }
                }
            });
        }
    }

    private void notifyProgress(final int progress) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // uploadType is read when the runnable runs, not when the progress was
                    // reported.
                    if (listener != null) {
                        listener.onProgress(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_UPLOAD,
                                uploadType, progress);
                    }
                }
            });
        }
    }

    /**
     * Last step of the video chain: posts the video key, cover key, sizes and the media's name,
     * width, height and duration (cast to long, so any fraction is dropped) for this key. Success
     * reports completion with no path and then deletes the temp cover; failure leaves the cover
     * file in place.
     */
    private void uploadVideoInfo(String key, String acl, String url, String cover, final MediaInfo mediaInfo) {
        if (apiClient == null) {
            KLog.e(TAG, "release 后需要重新创建对象");
        }
        apiClient.postVideoInfo(key, mediaInfo.getName(), url, acl, cover, sizes,
                mediaInfo.getWidth(), mediaInfo.getHeight(), (long) mediaInfo.getDuration(),
                new RemoteDataClient.ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        notifySuccess(null);
                        deleteCoverFile(mediaInfo);
                    }

                    @Override
                    public void onFailed(ResponseError error) {
                        reportError(error);
                    }
                });
    }

    /**
     * Completion is sent through onInfo with UPLOAD_INFO_COMPLETE; the file URL is added under
     * UPLOAD_INFO_FILE_PATH only when non-empty, which holds for uploadOtherFile but not for video
     * uploads, which pass null.
     */
    private void notifySuccess(final String path) {
        KLog.e(TAG, "上传成功:");
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, UPLOAD_INFO_COMPLETE);
                        if (!TextUtils.isEmpty(path)) {
                            bundle.putString(UPLOAD_INFO_FILE_PATH, path);
                        }
                        listener.onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_UPLOAD, bundle);
                    }
                }
            });
        }
    }
}
