package com.ksyun.ts.shortvideo.upload;

import android.content.Context;

import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.ksyun.media.shortvideo.utils.FileUtils;
import com.ksyun.ts.shortvideo.common.model.ResponseError;
import com.ksyun.ts.shortvideo.common.model.UploadSign;
import com.ksyun.ts.shortvideo.common.api.RemoteDataClient;
import com.ksyun.ts.shortvideo.common.api.RequestParams;
import com.ksyun.ts.shortvideo.common.util.KLog;

import java.io.File;

import okhttp3.RequestBody;

import org.apache.http.Header;

/**
 * Builds the object key and uploads one file. FileUploader and RemoteDataClient are created
 * lazily. release() nulls both, and the next upload() recreates them.
 */
class ObjectUploader {
    private static final String TAG = ObjectUploader.class.getName();
    private RemoteDataClient uploadManager;
    private FileUploader fileUploader;

    /**
     * 上传文件
     */
    public void upload(final Context context, final String key, final String path,
                       String objectPreffix, String name,
                       String bucket, String endPoint, String acl, final UploadListener callback) {
        if (fileUploader == null) {
            fileUploader = new FileUploader(context);
        }

        // Key is prefix + "/" + name + extension. For example, "video" and "abc" with an MP4 file
        // give "video/abc.mp4".
        StringBuilder builder = new StringBuilder(objectPreffix + "/" + name);
        String type = FileUtils.getMimeType(new File(path));
        if (type.equals(FileUtils.MIME_TYPE_MP4)) {
            builder.append(".mp4");
        } else if (type.equals(FileUtils.MIME_TYPE_GIF)) {
            builder.append(".gif");
        } else if (type.equals(FileUtils.MIME_TYPE_EXT_MP4)) {
            builder.append(".mp4");
        } else {
            // Other MIME types use their subtype as the extension, so "image/png" adds ".png". A
            // type without exactly one slash gets no extension.
            String[] infos =  type.split("/");
            if (infos.length == 2) {
                KLog.w(TAG, "当前上传类型是：" + infos[1]);
                builder.append("." + infos[1]);
            } else {
                KLog.e(TAG, "未知的上传类型。。。");
            }
        }

        FileUploader.UploadRequest uploadRequest = new FileUploader.UploadRequest(bucket,
                builder.toString(), endPoint, acl);

        // The same key goes to the handler, so onUploaded reports exactly the key that was
        // uploaded.
        UploadResponseHandler responseHandler = new UploadResponseHandler(callback, builder.toString());

        fileUploader.upload(uploadRequest, path, responseHandler, new FileUploader.BodyProvider() {
            @Override
            public FileUploader.UploadResult requestSign(String ak, String endPoint, String accessKey, String bucket,
                                                         String objectKey, String securityToken) {
                RequestBody body = new RequestParams()
                        .setUid(key)
                        .setMethod(ak)
                        .setContentType(endPoint)
                        .setContentMd5(bucket)
                        .setCanonicalizedResource(objectKey)
                        .setCanonicalizedKssHeaders(securityToken)
                        .toRequestBody();
                if (uploadManager == null) {
                    uploadManager = new RemoteDataClient(context);
                }
                return uploadManager.fetchUploadSign(new SignCallback(callback), body);
            }
        });
    }

    public void release() {
        if (fileUploader != null) {
            fileUploader.release();
        }
        if (uploadManager != null) {
            uploadManager.cancelRequests();
        }
        uploadManager = null;
        fileUploader = null;
    }

    interface UploadListener {
        void onUploaded(String obj);

        void onError(ResponseError error);

        void onProgress(int progress);
    }

    /**
     * Success needs no handling because the sign result is returned directly. Failures reach the
     * upload listener's onError.
     */
    class SignCallback implements RemoteDataClient.ResponseCallback<UploadSign> {
        private UploadListener callback;

        SignCallback(UploadListener callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(UploadSign response) {
        }

        @Override
        public void onFailed(ResponseError error) {
            callback.onError(error);
        }
    }

    class UploadResponseHandler extends PutObjectResponseHandler {
        private UploadListener callback;
        private String objectKey;

        UploadResponseHandler(UploadListener callback, String objectKey) {
            this.callback = callback;
            this.objectKey = objectKey;
        }

        @Override
        public void onTaskFailure(int i, Ks3Error ks3Error, Header[] headers,
                                  String s, Throwable throwable) {
            // Every storage failure becomes code -210001. The storage status code is kept only in
            // the message.
            KLog.e(TAG, "KS3上传失败，失败原因code:" + i + "，error:" + ks3Error.getErrorMessage() + ",response:" + s + ",paramThrowable:" + throwable);
            ResponseError responseError = new ResponseError();
            responseError.setCode(String.valueOf(-210001));
            responseError.setMessage("ks3 error code:" + i);
            callback.onError(responseError);
        }

        @Override
        public void onTaskProgress(double v) {
            // Truncates toward zero, so 42.7 reports 42.
            callback.onProgress((int) v);
        }

        @Override
        public void onTaskSuccess(int i, Header[] headers) {
            KLog.e(TAG, "KS3上传成功");
            // Reports the key built in upload(), not a value from the response.
            callback.onUploaded(objectKey);
        }

        @Override
        public void onTaskStart() {
        }

        @Override
        public void onTaskFinish() {

        }

        @Override
        public void onTaskCancel() {

        }
    }
}
