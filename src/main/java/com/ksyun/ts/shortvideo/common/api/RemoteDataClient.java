/*
 * Wraps the API interface for app code. Each public method fixes the X-KMS-Action name, maps its
 * arguments onto query parameters or onto a JSON body built with RequestParams, and reports
 * through a ResponseCallback. Asynchronous calls run on the RxJava io scheduler and are observed
 * on the Android main thread by a ResponseObserver. Each ResponseObserver receives the shared
 * disposables list, which cancelRequests later disposes and clears. fetchUploadSign is the one
 * blocking method: it executes its request on the caller's thread and also returns the signature
 * as a FileUploader.UploadResult.
 */
package com.ksyun.ts.shortvideo.common.api;

import android.content.Context;

import com.ksyun.ts.shortvideo.common.http.HeaderInterceptor;
import com.ksyun.ts.shortvideo.common.model.AuthInfo;
import com.ksyun.ts.shortvideo.common.model.Columns;
import com.ksyun.ts.shortvideo.common.model.GlobalConfig;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.RequestData;
import com.ksyun.ts.shortvideo.common.model.ResponseError;
import com.ksyun.ts.shortvideo.common.model.UploadConfig;
import com.ksyun.ts.shortvideo.common.model.UploadSign;
import com.ksyun.ts.shortvideo.common.model.VideoInfos;
import com.ksyun.ts.shortvideo.upload.FileUploader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RemoteDataClient {

    private KmsService service;
    private Context context;
    /**
     * Shared with every ResponseObserver created here; cancelRequests disposes each entry and then
     * empties the list.
     */
    private List<Disposable> disposables;

    public RemoteDataClient(Context context) {
        // Holds the application context instead of the passed one, so the client keeps no
        // reference to a short-lived caller such as an Activity.
        this.context = context.getApplicationContext();

        // platform default certificate and hostname verification
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor(this.context))
                .build();
        // The base URL can be replaced through the ksvs.api.url system property. Retrofit requires
        // the base URL to end with a slash, and every endpoint targets the root path.
        Retrofit retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .baseUrl(System.getProperty("ksvs.api.url", "https://kms.api.ksyun.com/"))
                .build();
        service = retrofit.create(KmsService.class);
        disposables = new ArrayList<>();
    }

    /**
     * As in the other asynchronous methods, the request is issued on the io scheduler. The result
     * is observed on the main thread by a ResponseObserver that wraps the callback.
     */
    public void fetchRecordConfig(ResponseCallback<GlobalConfig> callback) {
        String action = "GetRecordConfigInfo";
        service.getRecordConfig(action)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void fetchUploadConfig(String uid, ResponseCallback<UploadConfig> callback) {
        String action = "GetUploadConfigInfo";
        service.getUploadConfig(action, uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    /**
     * The header action is the fixed name ListRecommendedVideo, while the caller's action string
     * goes into the Action query and head becomes ColumnId. Null cursors are left out of the URL.
     */
    public void listRecommendedVideos(String uid, int head, String action, int pagesize, Number pulldown, Number pullup,
            ResponseCallback<VideoInfos> callback) {
        String name = "ListRecommendedVideo";
        service.listRecommendedVideo(name, uid, head, action, pagesize, pulldown, pullup)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void listRelatedVideos(String uid, int id, int head, ResponseCallback<VideoInfos> callback) {
        String action = "ListRelatedVideo";
        // head fills ColumnId and id fills Id; the page size is fixed at 10.
        service.listRelatedVideo(action, uid, head, id, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void listUserVideos(String uid, int page, int pagesize, ResponseCallback<VideoInfos> callback) {
        String action = "ListUserVideo";
        service.listUserVideo(action, uid, page, pagesize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void deleteUserVideo(String uid, int id, ResponseCallback<String> callback) {
        String action = "DeleteUserVideo";
        // Uid and Id are sent in a JSON body rather than as query parameters.
        RequestBody body = new RequestParams()
                .setUid(uid)
                .setId(id)
                .toRequestBody();
        service.deleteUserVideo(action, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void fetchVideoInfo(String uid, int id, ResponseCallback<MediaInfo> callback) {
        String action = "GetVideoInfo";
        service.getVideoInfo(action, uid, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void likeVideo(String uid, int id, int head, ResponseCallback<String> callback) {
        String action = "BehaviorLikeUp";
        // Arguments are passed as id then head, matching Id and ColumnId in the service method.
        service.likeVideo(action, uid, id, head)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void listVideoColumns(String uid, ResponseCallback<Columns> callback) {
        String action = "ListVideoColumn";
        service.listVideoColumns(action, uid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void postVideoInfo(String uid, String title, String videoPath, String videoAcl,
            String coverPath, int[] tags, int width, int height, long duration,
            ResponseCallback<String> callback) {
        String action = "PostVideoInfo";
        // The cover gets the same ACL as the video, because videoAcl is passed to both setVideoAcl
        // and setCoverAcl.
        RequestBody body = new RequestParams()
                .setUid(uid)
                .setTitle(title)
                .setVideoPath(videoPath)
                .setVideoAcl(videoAcl)
                .setCoverPath(coverPath)
                .setCoverAcl(videoAcl)
                .setTags(tags)
                .setWidth(width)
                .setHeight(height)
                .setDuration(duration)
                .toRequestBody();
        service.postVideoInfo(action, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    public void fetchAuthInfo(ResponseCallback<AuthInfo> callback) {
        String action = "GetAuthInfo";
        // Always sends OtherAuth as true; this method takes no uid.
        service.getAuthInfo(action, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResponseObserver<>(context, disposables, callback));
    }

    /**
     * Blocks until the response arrives, so it must not run on the main thread, where Android
     * rejects network I/O. On success the callback fires on this same thread before the
     * UploadResult is returned. A null body, a null data field or an IOException is each reported
     * through a ResponseObserver and yields null.
     */
    public FileUploader.UploadResult fetchUploadSign(ResponseCallback<UploadSign> callback, RequestBody body) {
        String action = "GetUploadFileSign";
        try {
            Response<RequestData<UploadSign>> response = service.getUploadSign(action, body).execute();
            RequestData<UploadSign> data = response.body();
            ResponseObserver<UploadSign> observer = new ResponseObserver<>(context, disposables, callback);
            // A null body means Retrofit found no parsed success payload, typically because of a
            // non-2xx status, so the raw response is handed over for HTTP error handling.
            if (data == null) {
                observer.handleHttpResponse(response);
                return null;
            }
            // The server answered but carried no data, so its error object is reported instead.
            if (data.getData() == null) {
                observer.handleResponseError(data.getError());
                return null;
            }
            UploadSign sign = data.getData();
            if (sign == null) {
                return null;
            }
            FileUploader.UploadResult result = new FileUploader.UploadResult(sign.getAuthorization(),
                    sign.getDate(), sign.getCustomheader());
            callback.onSuccess(sign);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            // Reported like a failed asynchronous request, as the null paths above are.
            new ResponseObserver<>(context, disposables, callback).handleThrowable(e);
        }
        return null;
    }

    /**
     * Disposing stops pending subscriptions from delivering further events; the list is then
     * emptied under its own lock.
     */
    public void cancelRequests() {
        if (disposables.size() > 0) {
            for (Disposable disposable : disposables) {
                disposable.dispose();
            }
        }
        synchronized (disposables) {
            disposables.clear();
        }
    }

    /**
     * In fetchUploadSign, onSuccess receives the unwrapped UploadSign, and onFailed receives a
     * ResponseError.
     */
    public interface ResponseCallback<T> {
        void onSuccess(T data);

        void onFailed(ResponseError error);
    }
}
