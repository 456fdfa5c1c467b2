package com.ksyun.ts.shortvideo.kit;

import com.ksyun.ts.shortvideo.common.model.MusicInfo;

/**
 * IKSVSShortVideoPlayer: 背景音乐播放器
 *
 */
public interface IKSVSShortVideoPlayer {
    String TAG = IKSVSShortVideoPlayer.class.getName();


    /**
     * Player info codes use the 50000 range, separate from the other services.
     */
    int PLAYER_BACK_MUSIC_SUCCESS =  50001;
    //播放结束
    int PLAYER_VIDEO_COMPLETION = 50002;
    //播放器播放准备完成
    int PLAYER_VIDEO_PREPARED = 50003;

    //播放中返回的当前播放帧数据{@link MediaInfo}
    int PLAYER_UPLOAD_INFO = 50004;
    //流重试返回
    int PLAYER_RETRY_INFO = 50005;


    //时间轴进度更新
    int PLAYER_PROGRESS_TIMER = 51;

    /**
     * Bundle key, a string like the other bundle keys in this kit.
     */
    String PLAYER_GET_MEDIA_INFO = "PLAYER_GET_MEDIA_INFO";


    /**
     * 开始音乐播放
     * @param backgroundMusic 背景音乐信息
     * @param ksvsPlayerListener 播放回调
     * */
    void startBackMusic(MusicInfo backgroundMusic, IKSVSShortVideoListener ksvsPlayerListener);

    /**
     * 停止配乐
     */
    void stopBackMusic();
}
