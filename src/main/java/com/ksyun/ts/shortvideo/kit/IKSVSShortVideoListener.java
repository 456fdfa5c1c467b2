package com.ksyun.ts.shortvideo.kit;

import android.os.Bundle;

/**
 * 短视频服务回调接口
 *
 */
public interface IKSVSShortVideoListener {
    /**
     * 录制状态。录制状态会有录制过程中、录制完成、录制失败几种。
     */
    String KSVS_LISTENER_TYPE_RECORD = IKSVSShortVideoRecording.class.getName();  /*录制过程中*/
    /**
     * 编辑状态。视频的编辑中出现的状态。编辑状态会有预览进度、合成进度、合成完成、合成失败几种。该参数的数据类型为{@link #KSVS_LISTENER_TYPE_EDITOR}
     */
    String KSVS_LISTENER_TYPE_EDITOR = IKSVSShortVideoEditor.class.getName(); /*编辑过程中*/
    /**
     * 上传状态。录制的视频或者需要上传的图片的端上接口。上传状态会有上传中、加工完成、加工失败、上传某一个文件完成、关联资源问题、关联资源状态、操作失败几种状态,该参数的数据类型为{@link #KSVS_LISTENER_TYPE_UPLOAD}
     */
    String KSVS_LISTENER_TYPE_UPLOAD = IKSVSShortVideoUpload.class.getName(); /*上传视频*/
    /**
     * 合拍状态。合拍相关信息。合拍状态会有合成中、合成完成、合成失败、配乐状态回调几种，
     * 该参数的数据类型为{@link #KSVS_LISTENER_TYPE_MERGE}
     */
    String KSVS_LISTENER_TYPE_MERGE = IKSVSShortVideoMerge.class.getName(); /*合成或合拍*/
    /**
     * 播放器状态。当前播放器用于播放视频相关的状态信息。
     * 该参数的数据类型为{@link #KSVS_LISTENER_TYPE_PLAYER}
     */
    String KSVS_LISTENER_TYPE_PLAYER = IKSVSShortVideoPlayer.class.getName(); /*播放器*/

    /**
     * 对于当前这次状态返回接收的数据类型是整形，使用该宏可以从bundle中获取。接下来需要根据当前
     * 的一级服务来发送不同的消息类型，即最后一个参数 extra 数据类型
     */
    String KSVS_LISTENER_BUNDLE_STATUS_INT = "KSVS_LISTENER_BUNDLE_STATUS_INT";
    /**
     * 对于当前这次状态返回接收的数据类型是字符串，使用该宏可以从bundle中获取
     */
    String KSVS_LISTENER_BUNDLE_MESSAGE = "KSVS_LISTENER_BUNDLE_MESSAGE_STRING";

    /**
     * 监听回调。在短视频服务的一级服务中，会有提示状态信息
     *
     * @param ksvsShortVideoType 短视频的一级服务
     * @param extra              具体的状态数据信息
     */
    void onInfo(String ksvsShortVideoType, Bundle extra);

    /**
     * 监听回调。在短视频的一级服务中，会有错误信息例如：拍摄有可能会鉴权失败、监听需要在线采集条件
     *
     * @param ksvsShortVideoType 短视频的一级服务
     * @param what               具体的错误信息
     * @param extra              约定的错误信息
     */
    void onError(String ksvsShortVideoType, int what, Bundle extra);

    /**
     * 进行当前一级服务的进度方法
     *
     * @param ksvsShortVideoType 短视频的一级服务
     * @param what               百分比
     * @param extra              预留参数
     */
    void onProgress(String ksvsShortVideoType, int what, int extra);
}
