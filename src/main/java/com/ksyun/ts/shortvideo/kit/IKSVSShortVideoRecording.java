package com.ksyun.ts.shortvideo.kit;

import android.opengl.GLSurfaceView;

import com.ksyun.media.streamer.capture.CameraCapture;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;

/**
 * IKSVSShortVideoRecording: 短视频录制组件
 *
 */
public interface IKSVSShortVideoRecording {
    /**
     * Log tag. Recording uses negative values for errors, the 10000 range for info events and
     * small values for progress events: 1 for exposure and 2 for the record timer. These are
     * reported through the listener with this service's type name. For onSpeedClick, 1.5 is normal
     * speed and the accepted range is 0.5 to 3.0. Voice and music volumes run from 0.0 to 1.0.
     */
    String  TAG = IKSVSShortVideoRecording.class.getName();


    /**
     * 启动和停止录制事件
     *
     */
    //启动录制错误码
    int     RECORD_ERROR_CAMERA_NOT_PERMISSION = -10000;

    //正在录制中
    int     RECORD_INFO_RECORDING = 10000;
    //录制已完成
    int     RECORD_INFO_RECORDED = 10001;
    //合成完成,返回合成后的视频文件路径,String类型
    int     RECORD_INFO_RECORD_COMPLETE = 10002;

    /**
     * Bundle key for the path of the recorded video, delivered with the record-complete info
     * event.
     */
    String  RECORD_INFO_RECORD_VIDEO_PATH = "record_info_record_video_path";
    //调用 onInfo(Bundle extra) 可以获取到异常详情，使用 RECORD_ERROR_DETAILED_INFO 获取
    String  RECORD_ERROR_DETAILED_INFO = "RECORD_ERROR_DETAILED_INFO";

    /**
     * 进度条监听事件
     *
     */
    //曝光补偿进度事件
    int     RECORD_PROGRESS_EXPOSURE_COMPENSATION = 1;
    //按下录制按钮进度事件
    int     RECORD_PROGRESS_TIMER = 2;


    /**
     * 录制组件的生命周期回调方法事件
     *
     */
    //组件初始化事件
    void onInit();

    //onActivity Resume 事件
    void onResume();

    //onActivity Pause  事件
    void onPause();

    //组件结束事件
    void onDestroy();


    /**
     * 设置预览视图
     * @param videoPreview 视频预览窗口
     */
     void setDisplayPreview(GLSurfaceView videoPreview);

    /**
     * 开始录制
     */
    void start();

    /**
     * 开始相机预览
     */
    void startCameraPreview();

    /**
     * 停止录制
     * @param quick 是否快速停止
     */
    void stop(boolean quick);

    /**
     * true: 正在录制中; false, 录制结束；
     *
     * @return 是否正在录制
     */
    boolean isRecording();

    /**
     * 设置录制参数和当前状态
     * @param listener 监听器
     */
    void setIKSVSShortVideoListener(IKSVSShortVideoListener listener);


    /**
     * 根据快慢速度修改录制视频的倍数
     * @param speed 1.5 为正常速度，(0-1.5) (1.5-3) 倍数范围 0.5-3.0
     */
    void onSpeedClick(float speed);

    /**
     * 设置美颜
     * @param enable 是否开启
     */
    void enableBeauty(boolean enable);

    /**
     * 设置闪光灯，二选一
     * @param enable 是否开启
     */
    void setFlash(boolean enable);


    /**
     * 切换摄像头, 若切换成功, 则返回 true. 说明可以切换前后摄像头
     * @return 是否切换成功
     */
    boolean switchCamera();


    /**
     * 设置人声的音量音量
     * @param voiceVolume   0.0-1.0
     */
    void setVoiceVolume(float voiceVolume);

    /**
     * 设置配乐的音量
     * @param musicVolume   0.0-1.0
     */
    void setMuiscVolume(float musicVolume);

    /**
     * 获取人声音量
     * @return 0.0-1.0
     */
    float getVoiceVolume();

    /**
     * 获取配乐的音量大小
     * @return 0.0-1.0
     */
    float getMuiscVolume();

    /**
     * 获取录制一个视频的文件个数
     * @return 文件个数
     */
    int getRecordedFilesCount();

    /**
     * 删除最后一个视频录制文件
     */
    void deleteLastRecordFile();

    /**
     * 设置摄像头的曝光补偿大小,
     * @param value 曝光补偿值
     */
    void setExposureCompensation(int value);

    /**
     * 获取当前设置的曝光值
     * @return 曝光补偿值
     */
    int getExposureCompensation();

    /**
     * 设置滤镜
     * @param filterInfo 滤镜信息
     */
    void setFilter(FilterInfo filterInfo);

    /**
     * 设置背景音乐或者配乐
     * @param backgroundMusic 配乐信息
     */
    void setBackgroudMusic(MusicInfo backgroundMusic);


    /**
     * 获取到Camera采集设备信息
     * @return Camera采集设备
     */
    com.ksyun.media.streamer.capture.CameraCapture getCameraCapture();
}
