/*
 * Declares the Retrofit endpoints of one remote API in which every operation goes to the root path
 * and is told apart by the X-KMS-Action header, whose value the caller supplies. Most calls return
 * RxJava Observables of a RequestData wrapper for asynchronous use. The upload-sign call returns a
 * Call instead, so it can be executed synchronously.
 */
package com.ksyun.ts.shortvideo.common.api;

import com.ksyun.ts.shortvideo.common.model.AuthInfo;
import com.ksyun.ts.shortvideo.common.model.Columns;
import com.ksyun.ts.shortvideo.common.model.GlobalConfig;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.RequestData;
import com.ksyun.ts.shortvideo.common.model.UploadConfig;
import com.ksyun.ts.shortvideo.common.model.UploadSign;
import com.ksyun.ts.shortvideo.common.model.VideoInfos;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Package-private, so code outside this package reaches it through RemoteDataClient, which creates
 * it with Retrofit.create.
 */
interface KmsService {

    @GET("/")
    Observable<RequestData<GlobalConfig>> getRecordConfig(@Header("X-KMS-Action") String action);

    @GET("/")
    Observable<RequestData<UploadConfig>> getUploadConfig(@Header("X-KMS-Action") String action,
            @Query("Uid") String uid);

    /**
     * Returns a Call rather than an Observable so that RemoteDataClient can run it with execute()
     * on the caller's thread and read the signature directly.
     */
    @POST("/")
    Call<RequestData<UploadSign>> getUploadSign(@Header("X-KMS-Action") String action, @Body RequestBody body);

    @POST("/")
    Observable<RequestData<String>> postVideoInfo(@Header("X-KMS-Action") String action, @Body RequestBody body);

    /**
     * The two cursors are typed as Number so callers can pass null. Retrofit drops a query
     * parameter whose value is null, so only the cursors actually given reach the server.
     */
    @GET("/")
    Observable<RequestData<VideoInfos>> listRecommendedVideo(@Header("X-KMS-Action") String action,
            @Query("Uid") String uid,
            @Query("ColumnId") int id,
            @Query("Action") String type,
            @Query("Size") int pagesize,
            @Query("LoadCursor") Number pulldown,
            @Query("RefreshCursor") Number pullup);

    @GET("/")
    Observable<RequestData<MediaInfo>> getVideoInfo(@Header("X-KMS-Action") String action,
            @Query("Uid") String uid,
            @Query("Id") int id);

    @GET("/")
    Observable<RequestData<VideoInfos>> listRelatedVideo(@Header("X-KMS-Action") String action,
            @Query("Uid") String uid,
            @Query("ColumnId") int id,
            @Query("Id") int mid,
            @Query("Size") int pagesize);

    @GET("/")
    Observable<RequestData<String>> likeVideo(@Header("X-KMS-Action") String action, @Query("Uid") String uid,
            @Query("Id") int id, @Query("ColumnId") int cid);

    @GET("/")
    Observable<RequestData<Columns>> listVideoColumns(@Header("X-KMS-Action") String action,
            @Query("Uid") String uid);

    @GET("/")
    Observable<RequestData<VideoInfos>> listUserVideo(@Header("X-KMS-Action") String action,
            @Query("Uid") String uid,
            @Query("Page") int page,
            @Query("Size") int pagesize);

    @POST("/")
    Observable<RequestData<String>> deleteUserVideo(@Header("X-KMS-Action") String action,
            @Body RequestBody body);

    /**
     * The boolean is sent as the text of the OtherAuth header, so true becomes "true".
     */
    @GET("/")
    Observable<RequestData<AuthInfo>> getAuthInfo(@Header("X-KMS-Action") String action,
            @Header("OtherAuth") boolean auth);
}
