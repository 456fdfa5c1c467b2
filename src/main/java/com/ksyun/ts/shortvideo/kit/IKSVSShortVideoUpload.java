package com.ksyun.ts.shortvideo.kit;

import android.graphics.Bitmap;

import com.ksyun.ts.shortvideo.common.model.MediaInfo;

/**
 * IKSVSShortVideoUpload: 短视频端上加工、上传过程相关服务
 *
 */
public interface IKSVSShortVideoUpload {
    /**
     * Info codes are in the 30000 range and errors are their negatives, e.g.
     * UPLOAD_ERROR_SAVE_LOCAL -30001 pairs with UPLOAD_INFO_SAVE_LOCAL 30001.
     */
    String TAG = IKSVSShortVideoUpload.class.getName();
    /**
     * UPLOAD_PROGRESS_VIDEO shares the value 30 with MERGE_PROGRESS, so only the service type
     * passed to onProgress tells them apart.
     */
    int UPLOAD_PROGRESS_VIDEO = 30;
    int UPLOAD_PROGRESS_FILE = 31;

    /**
     * 上传完成
     */
    int UPLOAD_INFO_COMPLETE =  30000;
    /**
     * 上传状态 - 保存本地成功
     */
    int UPLOAD_INFO_SAVE_LOCAL =  30001;
    /**
     * Bundle key for the path of the file that was saved locally.
     */
    String UPLOAD_INFO_FILE_PATH = "UPLOAD_INFO_FILE_PATH";

    /**
     * 上传保存本地失败
     */
    int UPLOAD_ERROR_SAVE_LOCAL =  -30001;
    /**
     * 上传保存本地请求参数和当前视频文件保存到由{@code filepath}地址
     * @param filepath 保存路径
     * @param bundle   获取视频的信息，上传视频所需的在
     * @see com.ksyun.ts.shortvideo.kit.IKSVSShortVideoUpload.IKSVSShortVideoInfoListener getVideoInfo
     */
    void saveLocal(String filepath, String bundle);

    /**
     * 获取视频指定时间的缩略图
     * @param filepath 视频路径
     * @param startTime   截图的时间
     * @param listener 回调监听
     */
    void getVideoThumbnail(String filepath, long startTime,IKSVSShortVideoInfoListener listener) ;

    /**
     * 传递当前服务的注册的服务接口
     * @param listener 服务监听接口
     */
    void setIKSVSShortVideoListener(IKSVSShortVideoListener listener);

    /**
     * 释放当前服务所有接口
     */
    void release();

    /**
     * 获取当前视频文件的详情信息
     * @param videoPath 需要获取的视频文件
     * @param listener 回调监听详情，
     */
    void getVideoInfo(String videoPath, IKSVSShortVideoInfoListener listener);

    /**
     * 开始视频上传流程
     * @param videoFilePath 上传视频地址
     * @param mediaInfo     上传视频配置
     * @param sync_thumbnail 上传视频缩略图
     * @param times          时间信息
     */
    void uploadVideo(String videoFilePath, MediaInfo mediaInfo, Bitmap sync_thumbnail, int times[]);


    /**
     * 停止视频上传
     */
    void stopUpload();

    /**
     * 上传其他文件
     * @param filePath 文件路径
     * @param key      文件key
     */
    void uploadOtherFile(String filePath, String key);

    /**
     * 获取当前视频文件的详情信息接口
     */
    public interface IKSVSShortVideoInfoListener {
        /**
         * 获取当前视频的预览图
         * @param bitmap 预览图
         */
        void onVideoThumbnail(Bitmap bitmap);

        /**
         * 获取当前视频的信息
         * @param duration 时长
         * @param width     宽
         * @param height    高
         * @param size      大小
         */
        void onVideoInfo(long duration, int width, int height, int size);
    }
}
