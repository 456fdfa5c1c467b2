package com.ksyun.ts.shortvideo.kit;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import com.ksyun.ts.shortvideo.common.model.FilterInfo;

/**
 * IKSVSShortVideoEditor: 短视频编辑服务.
 *
 */
public interface IKSVSShortVideoEditor {
    /**
     * Progress event code for the preview timer. Editor info events use the 20000 range, separate
     * from recording (10000), upload (30000), merge (40000) and player (50000) codes.
     */
    int EDITOR_PROGRESS_VIDEO_PLAYER_TIMER = 10;

    /**
     * Raised when composing finishes.
     */
    int EDITOR_INFO_COMPOSE_FINISHED = 20000;
    int EDITOR_INFO_RESUME_PLAYER = 20001;
    //合成状态（存储合成当前帧的信息）
    String EDITOR_INFO_COMPOSE = "EDITOR_INFO_COMPOSE";
    /**
     * Scaling modes for the first argument of setScaleCut. Crop fills the target frame and cuts
     * the overflow. Best fit scales the whole frame to fit inside it.
     */
    int SCALING_MODE_CROP = 1;  // VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    int SCALING_MODE_BEST_FIT = 2; // VIDEO_SCALING_MODE_SCALE_TO_FIT

    // 合成后的视频类型
    int SCALE_TYPE_9_16 = 3;
    /**
     * Output aspect ratio values for the scaleType argument of setScaleCut. Values 3 to 5 do not
     * overlap the scaling modes 1 and 2.
     */
    int SCALE_TYPE_3_4 = 4;
    int SCALE_TYPE_1_1 = 5;

    /**
     * Log tag, the fully qualified interface name.
     */
    public String TAG = IKSVSShortVideoEditor.class.getName();

    /**
     * Activity 等生命周期的实现接口
     */
    void onInit();

    /**
     * These mirror the host Activity's onResume, onPause and onDestroy, so call them from the
     * matching lifecycle methods.
     */
    void onResume();

    void onPause();

    void onDestroy();

    /**
     * 设置预览视图
     *
     * @param videoPreview 视频预览窗口
     */
    void setDisplayPreview(GLSurfaceView videoPreview);

    /**
     * 开始预览
     *
     * @param videoPath 视频路径
     */
    void startPreview(String videoPath);

    /**
     * 停止预览
     */
    void stopPreview();

    /**
     * 继续预览
     */
    void resumePreview();

    /**
     * 暂停预览
     */
    void pausePreview();

    /**
     * 获取当前视频的进度
     *
     * @param listener 进度时长监听器
     */
    void getVideoTimer(IKSVSShortVideoTimerListener listener);

    /**
     * 设置当前编辑视频的播放进度
     *
     * @param timer 设置当前编辑视频的播放信息
     */
    void seekTo(long timer);

    /**
     * 设置滤镜
     *
     * @param filterInfo 滤镜信息
     */
    void setFilter(FilterInfo filterInfo);

    /**
     * 设置剪切
     *
     * @param scalingMode 模式
     * @param scaleType   比例类型
     */
    void setScaleCut(int scalingMode, int scaleType);


    /**
     * 获取当前视频宽度
     *
     * @return 视频宽度信息
     */
    int getVideoWidth();

    /**
     * 获取当前视频高度
     *
     * @return 视频高度信息
     */
    int getVideoHeight();


    /**
     * rect 0-1的浮点数范围
     * @return 预览裁切区域
     */
    android.graphics.RectF getPreviewCropRect();

    /**
     * 返回按宽截断需要裁切纹理与预览视频的比例
     * 高/宽
     * @return 裁切比例
     */
    float getCropScale();

    /**
     * 是否是横屏视频
     * @return true，横屏视频
     */
    boolean isLandscape();

    /**
     * 调整预览裁切，由于预览视频的scale关系，可以调整裁切方块的位置
     * 输入值范围0-1浮点数值，左上角(x1,y1), 右下角(x2,y2)。左上角x,y坐标小于右下角x,y坐标，否则无效。
     * 注意：裁切方块满屏状态下是1：1比例，无法调整方块的长宽比。
     * @param fx1 左上角x
     * @param fy1 左上角y
     * @param fx2 右下角x
     * @param fy2 右下角y
     */
    void setPreviewCrop(float fx1, float fy1, float fx2, float fy2);

    /**
     * 设置视频编辑过程中的监听器
     *
     * @param listener 视频监听器
     */
    void setIKSVSShortVideoListener(IKSVSShortVideoListener listener);

    /**
     * 视频编辑过得播放时长
     *
     * @return 视频的编辑播放时长
     */
    long getEditPreviewDuration();

    /**
     * 设置视频编辑过程中的播放段
     *
     * @param startTimerMs  开始时间段
     * @param endTimerMs    结束时间段
     * @param startPreview  是否需要播放
     */
    void setEditPreviewRanges(long startTimerMs, long endTimerMs, boolean startPreview);
    /**
     * 获得当前视频内指定时间的缩略图
     * @param timer 时间(毫秒)
     * @param width 宽
     * @param height 高
     * @param fastSeek 是否快速定位
     * @return 时间对应帧图片buffer, 可能是空
     */
    android.graphics.Bitmap getVideoThumbnailAtTime(long timer, int width, int height, boolean fastSeek);

    /**
     * 获得当前源文件的视频编码元信息
     * @return 视频编码meta信息，可能是空
     */
    String getVideoCodecMeta();

    /**
     * 启动视频合成工作
     */
    void startCompose();

    /**
     * 停止视频合成工作
     */
    void stopCompose();

    /**
     * 获取视频当前播放时间
     */
    public interface IKSVSShortVideoTimerListener {
        /**
         * 返回当前进度时间
         *
         * @param currentTimer 当前已经运行的时间
         * @param totalTimer   整个视频的进度时间
         */
        void onTimer(long currentTimer, long totalTimer);
    }


}
