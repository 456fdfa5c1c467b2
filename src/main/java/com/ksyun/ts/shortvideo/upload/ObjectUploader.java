/*
 * Uploads one local file to a KS3 bucket under a key built from a prefix, a name and an extension
 * taken from the file's MIME type, handing the work to a FileUploader created on first use.
 * Signing happens on demand: FileUploader calls back into requestSign, which sends the canonical
 * request parts with the caller's key through a RemoteDataClient, also created on first use, and
 * returns that call's result to FileUploader. KS3 outcome events are turned into UploadListener
 * calls by UploadResponseHandler, while sign-request failures reach the same listener through
 * SignCallback. release() tears down both helpers so the next upload rebuilds them.
 */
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

class ObjectUploader {
    private static final String TAG = ObjectUploader.class.getName();
    /**
     * Both helpers are null until first needed and are set back to null by release(), so one
     * instance can keep uploading after a release.
     */
    private RemoteDataClient apiClient;
    private FileUploader fileUploader;

    /**
     * 上传文件
     */
    public void upload(final Context context, final String key, final String path,
                       String objectPrefix, String name,
                       String bucket, String endPoint, String acl, final UploadListener callback) {
        if (fileUploader == null) {
            fileUploader = new FileUploader(context);
        }

        // The key is prefix + "/" + name + extension; for example prefix "video", name "abc" and
        // an MP4 file give "video/abc.mp4".
        StringBuilder builder = new StringBuilder(objectPrefix + "/" + name);
        String type = FileUtils.getMimeType(new File(path));
        if (type.equals(FileUtils.MIME_TYPE_MP4)) {
            builder.append(".mp4");
        } else if (type.equals(FileUtils.MIME_TYPE_GIF)) {
            builder.append(".gif");
        } else if (type.equals(FileUtils.MIME_TYPE_EXT_MP4)) {
            builder.append(".mp4");
        } else {
            // For other types the MIME subtype becomes the extension: "image/png" splits into two
            // parts and appends ".png", while a type that does not split into exactly two parts
            // leaves the key with no extension.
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

        // The handler keeps the same key string, so onUploaded reports exactly the object path
        // that was written.
        UploadResponseHandler responseHandler = new UploadResponseHandler(callback, builder.toString());

        fileUploader.upload(uploadRequest, path, responseHandler, new FileUploader.BodyProvider() {
            @Override
            public FileUploader.UploadResult requestSign(String method, String contentType, String date, String contentMd5,
                                                         String resource, String kssHeaders) {
                // The canonical method, content type, MD5, resource and KSS headers are sent with
                // the user key so the server can produce the signature for this request.
                RequestBody body = new RequestParams()
                        .setUid(key)
                        .setMethod(method)
                        .setContentType(contentType)
                        .setContentMd5(contentMd5)
                        .setCanonicalizedResource(resource)
                        .setCanonicalizedKssHeaders(kssHeaders)
                        .toRequestBody();
                if (apiClient == null) {
                    apiClient = new RemoteDataClient(context);
                }
                // Whatever fetchUploadSign returns becomes this method's result for FileUploader;
                // only failures reach the listener, through SignCallback.
                return apiClient.fetchUploadSign(new SignCallback(callback), body);
            }
        });
    }

    /**
     * The file uploader is released before pending sign requests are cancelled, and both fields
     * are cleared so upload() recreates them lazily.
     */
    public void release() {
        if (fileUploader != null) {
            fileUploader.release();
        }
        if (apiClient != null) {
            apiClient.cancelRequests();
        }
        apiClient = null;
        fileUploader = null;
    }

    interface UploadListener {
        void onUploaded(String objectKey);

        void onError(ResponseError error);

        void onProgress(int progress);
    }

    /**
     * Routes a failed sign request to the upload listener; a successful response needs no action
     * here.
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
        public void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers,
                                  String response, Throwable throwable) {
            KLog.e(TAG, "KS3上传失败，失败原因code:" + statusCode + "，error:" + ks3Error.getErrorMessage() + ",response:" + response + ",paramThrowable:" + throwable);
            ResponseError responseError = new ResponseError();
            // Every KS3 failure is reported with the fixed code -210001 and the HTTP status in the
            // message, whatever the underlying error was.
            responseError.setCode(String.valueOf(-210001));
            responseError.setMessage("ks3 error code:" + statusCode);
            callback.onError(responseError);
        }

        @Override
        public void onTaskProgress(double progress) {
            // KS3 gives progress as a double and the cast truncates it, so 99.9 is reported as 99.
            callback.onProgress((int) progress);
        }

        @Override
        public void onTaskSuccess(int statusCode, Header[] headers) {
            KLog.e(TAG, "KS3上传成功");
            // Reports the full object key built in upload(), not a URL; callers add the domain
            // themselves.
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
