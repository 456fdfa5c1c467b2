package com.ksyun.ts.shortvideo.kit;

import com.ksyun.ts.shortvideo.common.model.MusicInfo;

import java.util.List;

/**
 * IKSVSShortVideoDownload: 下载配乐处理相关
 *
 */
public interface IKSVSShortVideoDownload {
    /**
     * Log tag. One listener is set rather than added, so a single listener receives start,
     * progress, completion and failure for every MusicInfo download. getLocalMusic also reports
     * its result through a callback instead of a return value.
     */
    String TAG = IKSVSShortVideoDownload.class.getName();

    /**
     * 下载配乐的监听器
     *
     * @param <T> 下载对象类型
     */
    public interface IKSVSShortVideoDownloadListener<T> {
        /**
         * 下载开始
         *
         * @param musicInfo 下载的配乐
         */

        void onDownloadStart(T musicInfo);

        /**
         * 下载中间信息
         *
         * @param musicInfo 下载的配乐
         * @param progress  进度值
         */
        void onDownloading(T musicInfo, float progress);

        /**
         * 下载完成
         *
         * @param musicInfo 下载的配乐
         * @return 下载配置信息
         */
        MusicInfo onDownloadComplete(T musicInfo);

        /**
         * 下载失败
         *
         * @param musicInfo 下载的配乐
         * @param errorCode 下载错误码
         * @param errorMsg  下载错误信息
         */
        void onDownloadFailed(T musicInfo, int errorCode, String errorMsg);
    }

    /**
     * 获取本地配乐
     *
     * @param <T> 本地文件类型
     */
    public interface IKSVSShortVideoLocalFile<T> {
        /**
         * 通过程序判断本地的配乐信息
         *
         * @param musicInfoList 本地音乐列表信息
         */
        void onLocalFile(List<T> musicInfoList);
    }

    /**
     * 下载配乐音乐
     *
     * @param musicInfo 下载配乐音乐信息
     */
    void downloadMusic(MusicInfo musicInfo);

    /**
     * 取消配乐音乐
     *
     * @param musicInfo 取消下载的配乐音乐
     */
    void removeDownloadMusic(MusicInfo musicInfo);

    /**
     * 获取本地已下载的配乐信息
     *
     * @param listener 监听器
     */
    void getLocalMusic(IKSVSShortVideoLocalFile<MusicInfo> listener);

    /**
     * 删除本地已下载的配乐信息
     *
     * @param musicInfo 下载信息
     */
    void deleteLocalMusic(MusicInfo musicInfo);

    /**
     * 设置监听器
     *
     * @param listener 监听器
     */
    void setIKSVSShortVideoDownloadListener(IKSVSShortVideoDownloadListener listener);

    /**
     * 释放的服务
     */
    void release();

}
