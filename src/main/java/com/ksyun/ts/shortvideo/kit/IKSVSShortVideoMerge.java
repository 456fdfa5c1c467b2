package com.ksyun.ts.shortvideo.kit;

import java.util.List;

/**
 * IKSVSShortVideoMerge: 短视频合成,合拍服务
 *
 */
public interface IKSVSShortVideoMerge {
    /**
     * Log tag. Merge info codes sit in the 40000 range. MERGE_PROGRESS is a progress event code.
     */
    String TAG = IKSVSShortVideoMerge.class.getName();

    /**
     * 合成完成后回调参数
     */
    int MERGE_INFO_COMPLETE = 40002;
    /**
     * 合成停止后回调参数
     */
    int MERGE_INFO_STOP =     40003;

    /**
     * 进度回调
     */
    int MERGE_PROGRESS = 30;

    /**
     * Activity 等生命周期的实现接口
     */
    void onInit();

    /**
     * Counterpart of onInit, tied to the host lifecycle.
     */
    void onDestroy();


    /**
     * 开始合成/合拍
     * @param paths 需要合成的视频 path 队列
     * @return 返回组件ID
     */
    int start(List<String> paths);

    /**
     * 停止合成/合拍
     */
    void stop();

    /**
     * 设置监听事件
     * @param listener 监听器
     */
    void setIKSVSShortVideoListener(IKSVSShortVideoListener listener);
}
