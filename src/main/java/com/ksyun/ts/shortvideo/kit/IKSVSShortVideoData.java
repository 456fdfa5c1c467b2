package com.ksyun.ts.shortvideo.kit;

import android.content.Context;
import android.graphics.Bitmap;

import com.ksyun.ts.shortvideo.common.model.ColumnInfo;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.common.model.TagsInfo;
import com.ksyun.ts.shortvideo.common.model.VideoInfos;

import java.util.List;

/**
 * IKSVSShortVideoData: 短视频数据服务接口
 *
 */
public interface IKSVSShortVideoData {
    /**
     * Log tag. Every data method returns void and delivers its result only through the listener.
     * On success it calls onRequestDate with the typed payload, such as a list or a Bitmap. On
     * error it calls onRequestFailed with a code and a message. Paged queries take pageSize as
     * items per page and pageNum as the page to fetch. Callers must always handle both callbacks,
     * because no result is returned directly. onDestroy releases this service.
     */
    String TAG = IKSVSShortVideoData.class.getName();

    /**
     * 服务数据请求返回接口
     *
     * @param <T> 返回数据类型
     */
    public interface IKSVSShortVideoRequestListener<T> {
        /**
         * 请求数据返回
         *
         * @param date 返回数据
         */
        void onRequestDate(T date);

        /**
         * 数据返回失败。
         *
         * @param errorCode 错误码
         * @param errorMsg  错误信息
         */
        void onRequestFailed(int errorCode, String errorMsg);
    }

    /**
     * 获取服务器上的滤镜列表信息
     *
     * @param listener 请求监听器
     */
    void getFilterInfo(IKSVSShortVideoRequestListener<List<FilterInfo>> listener);

    /**
     * 获取服务器上背景音乐的列表信息
     *
     * @param listener 请求监听器
     */
    void getBackgroundMusicInfo(IKSVSShortVideoRequestListener<List<MusicInfo>> listener);

    /**
     * 获取服务器上的本地标签列表信息
     *
     * @param listener 请求监听器
     */
    void getTagsInfo(IKSVSShortVideoRequestListener<List<TagsInfo>> listener);

    /**
     * 获取手机存储空间上的视频列表信息
     *
     * @param context  上下文
     * @param listener 请求监听器
     */
    void getLocalVideo(Context context, IKSVSShortVideoRequestListener<List<MediaInfo>> listener);

    /**
     * 获取作品缩略图
     *
     * @param context  上下文
     * @param time     时间
     * @param listener 请求监听器
     */
    void getThumbnail(Context context, int time, IKSVSShortVideoRequestListener<Bitmap> listener);

    /**
     * 获取相关视频列表
     *
     * @param areaId   区域标识
     * @param pageSize 分页信息。该参数标识一页的显示视频个数
     * @param pageNum  分页信息。该参数标识要显示的页码值
     * @param listener 请求监听器
     */
    void getRelatedVideo(String areaId, int pageSize, int pageNum, IKSVSShortVideoRequestListener<List<MediaInfo>> listener);

    /**
     * 进行视频关注点赞等相关操作。
     *
     * @param videoId  视频Id
     * @param option   操作
     * @param type     类型
     * @param listener 请求监听器
     */
    void setVideoLike(String videoId, int option, int type, IKSVSShortVideoRequestListener<Boolean> listener);

    /**
     * 根据栏目Id获取栏目信息
     *
     * @param columnId 栏目Id
     * @param listener 请求监听器
     */
    void getColumnInfo(String columnId, IKSVSShortVideoRequestListener<List<ColumnInfo>> listener);

    /**
     * 根据栏目Id和发布状态获取到视频列表信息
     *
     * @param columnId 栏目Id
     * @param pageSize 每页个数
     * @param pageNum  页码
     * @param status   发布状态
     * @param listener 请求监听器
     */
    void getColumnVideoList(String columnId, int pageSize, int pageNum, int status, IKSVSShortVideoRequestListener<List<MediaInfo>> listener);

    /**
     * 【查询列表】获取到上传视频列表信息
     * @param videoId  视频Id
     * @param pageSize 每页个数
     * @param pageNum  页码
     * @param listener 请求监听器
     */
    void getUploadVideo(String videoId, int pageSize, int pageNum, IKSVSShortVideoRequestListener<VideoInfos> listener);

    /**
     * 【删除视频】根据视频Id 删除已经上传的视频
     * @param videoId        视频Id
     * @param isDeleteMethod 删除方式
     * @param listener       请求监听器
     */
    void deleteUploadVideo(String videoId, int isDeleteMethod, IKSVSShortVideoRequestListener<Boolean> listener);

    /**
     * 释放当前服务接口
     */
    void onDestroy();

}
