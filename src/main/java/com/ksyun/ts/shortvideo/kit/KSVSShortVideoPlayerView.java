/*
 * Plays one short video at a time in a player texture view inside this layout and reports status,
 * progress and errors to a listener. setDataSourceForStart resets retry state and calls parseUrl,
 * which either plays the stored URL at once or marks it for reload, and in both cases asks
 * RemoteDataClient for fresh video info. The fetch callback plays the fetched URL when a reload
 * was marked. When the player is prepared, a once-per-second progress timer starts, and playback
 * starts unless the host is paused. Certain player errors record the position, retry once and seek
 * back after the retry is prepared. All listener calls go through a main-looper Handler, which
 * onDetachedFromWindow clears and nulls, so no events are delivered after that.
 */
package com.ksyun.ts.shortvideo.kit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYTextureView;
import com.ksyun.ts.shortvideo.common.api.RemoteDataClient;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.ResponseError;
import com.ksyun.ts.shortvideo.common.util.FileUtil;
import com.ksyun.ts.shortvideo.common.util.KLog;

import io.reactivex.disposables.Disposable;

import java.io.IOException;

/**
 * 短视频SDK 播放视图
 */

public class KSVSShortVideoPlayerView extends FrameLayout {
    private final static String TAG = KSVSShortVideoPlayerView.class.getName();
    private Context mContext;
    private KSYTextureView mTextureView;
    private Handler mHandler;
    /**
     * Counts retries used for the current source. It is compared with MAX_RETRY, and it is reset
     * by setDataSourceForStart and by an info event with code 3 that arrives after a retry.
     */
    private int mCurrentRetry = 0;
    /**
     * Last known playback position, in the same units as getDuration. A retry seeks back to it
     * after preparation.
     */
    private long mCurrentPosition = 0;
    private IKSVSShortVideoListener mListener;
    private MediaInfo mInfo;
    private String mUid;
    private RemoteDataClient mApiClient;
    /**
     * With a value of 1 each source gets one retry. On the first error 0 >= 1 is false, so the
     * player retries and the count becomes 1. On the second error 1 >= 1 is true, so the error
     * goes to the listener.
     */
    private static final int MAX_RETRY = 1;
    private Disposable mRetryDisposable;
    /**
     * Set by onPause and cleared by onResume. While it is set, onPrepared defers start instead of
     * playing.
     */
    private boolean isBack;
    /**
     * Marks that the next onResume must call start. It is set when the host pauses during playback
     * or when preparation finishes while in the background.
     */
    private boolean isResume;
    /**
     * True when the stored URL was not played, so the fetch callback must play the fetched URL
     * itself.
     */
    private boolean mReloadUrl;

    public KSVSShortVideoPlayerView(Context context) {
        super(context);
        init();
    }

    public KSVSShortVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KSVSShortVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mContext = getContext();
        // Listener events are posted to the main thread whatever thread raised them.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置事件监听器
     *
     * @param listener {@link IKSVSShortVideoListener}
     */
    public void setIKSVSShortVideoListener(IKSVSShortVideoListener listener) {
        mListener = listener;
    }

    /**
     * seek到指定的位置
     *
     * @param defaultPlaybackTime 设定播放的起始时间
     */
    public void seekTo(long defaultPlaybackTime) {
        // Unlike the two-argument overload, this one has no range check and does not update
        // mCurrentPosition.
        if (mTextureView != null) {
            mTextureView.seekTo(defaultPlaybackTime,false);
        }
    }
    /**
     * seek到指定的位置
     *
     * @param defaultPlaybackTime 设定播放的起始时间
     * @param isAccurate 是否需要精确seek
     */
    public void seekTo(long defaultPlaybackTime,boolean isAccurate){
        if (mTextureView == null){
            return;
        }
        // Example with a duration of 10000: a seek to 12000 is only logged, while a seek to 5000
        // is applied and remembered for retries.
        if (defaultPlaybackTime <= mTextureView.getDuration() && defaultPlaybackTime >= 0){
            mCurrentPosition = defaultPlaybackTime;
            mTextureView.seekTo(defaultPlaybackTime,isAccurate);
        }else{
            KLog.e(TAG,"SeekTO错误，因为设定的时间大于最长时间或者小于0");
        }
    }


    /**
     * 设置播放地址，准备播放
     *
     * @param uid  用户ID
     * @param info {@link MediaInfo} 媒体数据类
     */
    public void setDataSourceForStart(String uid, MediaInfo info) {
        // Resets the retry count and position so that none carry over from the previous source.
        mCurrentRetry = 0;
        mCurrentPosition = 0;
        mUid = uid;
        mInfo = info;
        mReloadUrl = false;
        if (mInfo != null) {
            parseUrl(info);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, "播放时MediaInfo 为空");
            sendError(-220001, bundle);
        }
    }

    private final void parseUrl(MediaInfo info) {
        // Marks a reload when the URL is empty or the current time minus getUrlExpire() is under
        // 1000. For example, a difference of 500 marks a reload, and a difference of 5000 plays
        // the stored URL.
        if (System.currentTimeMillis() - info.getUrlExpire() < 1000 || TextUtils.isEmpty(info.getUrl())) {
            mReloadUrl = true;
        } else {
            try {
                play(info.getUrl());
                mReloadUrl = false;
            } catch (IOException e) {
                // If the stored URL fails to play, the fetched URL is used instead.
                mReloadUrl = true;
            }
        }
        // The client is created lazily. onDetachedFromWindow nulls it, so the next call here
        // creates a new one.
        if (mApiClient == null) {
            mApiClient = new RemoteDataClient(mContext);
        }
        // The fetch runs even when the stored URL is already playing. The callback then only
        // forwards the info and does not replay.
        mApiClient.fetchVideoInfo(mUid, info.getId(), mRequestListener);
    }

    /**
     * 播放请求
     *
     * @param url 地址
     */
    private final void play(String url) throws IOException {
        // The old player is stopped and released, and removeAllViews drops it, so the layout holds
        // at most one texture view.
        if (mTextureView != null) {
            if (mTextureView.isPlaying()) {
                mTextureView.stop();
            }
            mTextureView.release();
        }
        mTextureView = null;
        this.removeAllViews();
        mTextureView = new KSYTextureView(mContext);
        // Every new player gets the same listener objects, so its callbacks share this view's
        // retry, position and pause state.
        mTextureView.setOnPreparedListener(mOnPreparedListener);
        mTextureView.setOnErrorListener(mOnErrorListener);
        mTextureView.setOnInfoListener(mOnInfoListener);
        mTextureView.setOnCompletionListener(mOnCompletionListener);
        KLog.w(TAG, "当前播放器版本：" + mTextureView.getVersion());
        mTextureView.setVolume(1.0f, 1.0f);
        mTextureView.setLooping(false);
        this.addView(mTextureView);
        mTextureView.setDataSource(url);
        // Autoplay is off, so onPrepared decides whether to start based on isBack.
        mTextureView.shouldAutoPlay(false);
        mTextureView.prepareAsync();
    }


    /**
     * 销毁播放器，释放资源
     */
    @Override
    protected void onDetachedFromWindow() {
        // After this, mHandler is null, so sendInfo, sendError and the timer do nothing.
        // removeCallbacksAndMessages also drops pending ticks and undelivered events.
        super.onDetachedFromWindow();
        KLog.e(TAG, "销毁播放器");
        if (mApiClient != null) {
            mApiClient.cancelRequests();
            mApiClient = null;
        }
        if (mTextureView != null) {
            mTextureView.release();
        }
        mTextureView = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    private void recordCurrentPosition() {
        if (mTextureView != null) {
            long time = mTextureView.getCurrentPosition();
            // Only positive positions overwrite the stored one, so a failed player that reports 0
            // keeps the last good value.
            if (time > 0) {
                mCurrentPosition = time;
            }
        }
    }

    /**
     * Returns false once the retry count is used up, so the caller reports the error instead. It
     * sends PLAYER_RETRY_INFO before retrying.
     */
    private boolean retryPlayer(boolean needReloadUrl) {
        if (mCurrentRetry >= MAX_RETRY) {
            return false;
        }
        KLog.w(TAG, "播放器遇到网络错误，重试进行中");
        Bundle bundle = new Bundle();
        bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, IKSVSShortVideoPlayer.PLAYER_RETRY_INFO);
        sendInfo(bundle);
        mCurrentRetry++;
        if (needReloadUrl) {
            // A reload goes through parseUrl and starts a new fetch. Otherwise the URL in mInfo is
            // replayed, and that URL may already have been replaced by the fetch callback.
            parseUrl(mInfo);
        } else {
            try {
                play(mInfo.getUrl());
            } catch (IOException e) {
                e.printStackTrace();
                // A replay failure is reported as -220002, but the method still returns true, so
                // the caller does not report the original error as well.
                Bundle errorBundle = new Bundle();
                errorBundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, "播放失败");
                sendError(-220002, errorBundle);
            }
        }
        return true;
    }


    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mHandler != null) {
                // The timer reschedules itself first, so it ticks every 1000 until it is removed
                // on error, completion or detach.
                mHandler.postDelayed(mTimerRunnable, 1000);
            }
            recordCurrentPosition();
            // Progress is sent only from 1000 onward. For example, 999 / 1000f is 0.999 and sends
            // nothing, while 1500 is sent as 1500.
            if (mListener != null && mTextureView != null && mTextureView.getCurrentPosition() / 1000f >= 1) {
                mListener.onProgress(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_PLAYER,
                        IKSVSShortVideoPlayer.PLAYER_PROGRESS_TIMER, (int) mTextureView.getCurrentPosition());
            }
        }
    };

    /**
     * 获取播放链接回调处理
     */
    private RemoteDataClient.ResponseCallback<MediaInfo> mRequestListener = new RemoteDataClient.ResponseCallback<MediaInfo>() {
        @Override
        public void onSuccess(MediaInfo mediaInfo) {
            try {
                if (mReloadUrl) {
                    // Storing the fetched URL in mInfo makes a later retryPlayer(false) replay
                    // this URL.
                    mInfo.setUrl(mediaInfo.getUrl());
                    play(mediaInfo.getUrl());
                }
                // Every successful fetch forwards the MediaInfo as a serializable value under
                // PLAYER_GET_MEDIA_INFO.
                Bundle bundle = new Bundle();
                bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, IKSVSShortVideoPlayer.PLAYER_UPLOAD_INFO);
                bundle.putSerializable(IKSVSShortVideoPlayer.PLAYER_GET_MEDIA_INFO, mediaInfo);
                sendInfo(bundle);
            } catch (IOException e) {
                Bundle bundle = new Bundle();
                bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, e.getMessage());
                sendError(-220002, bundle);
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(ResponseError e) {
            // Forwards the server's message and error code under event -220003.
            Bundle bundle = new Bundle();
            bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, e.getMessage());
            bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, e.getErrorCode());
            sendError(-220003, bundle);
        }
    };

    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            // Steps in order: report prepared, start the timer, start or defer playback, then seek
            // back only when this preparation comes from a retry.
            Bundle bundle = new Bundle();
            bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, IKSVSShortVideoPlayer.PLAYER_VIDEO_PREPARED);
            sendInfo(bundle);
            if (mHandler != null) {
                mHandler.post(mTimerRunnable);
            }
            if (!isBack && mTextureView != null) {
                KLog.e(TAG,"调用了start 方法");
                mTextureView.start();
            }else{
                isResume = true;
            }
            // Example: an error at 42000 records that position and retries with a count of 1, so
            // after preparation the player seeks accurately to 42000. A first start has a count of
            // 0 and does not seek.
            if (mCurrentRetry > 0 && mCurrentPosition > 0) {
                KLog.w(TAG, "重试播放错误的视频，发现上次播放时间大于0，进行Seek操作:" + mCurrentPosition);
                seekTo(mCurrentPosition,true);
            }
        }
    };

    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            KLog.e(TAG, "播放器遇到错误，播放已退出，错误码:" + what + ",当前线程：" + Thread.currentThread().getName());
            boolean needNotify = true;
            // For codes -10011, -1004 and 1 the position is recorded, and if the network is
            // available and a retry remains, the player retries without notifying. Any other code,
            // or a refused retry, goes to the listener with extra as the message.
            switch (what) {
                case -10011:
                case -1004:
                case 1:
                    recordCurrentPosition();
                    if (FileUtil.isNetworkAvailable(mContext) && retryPlayer(false)) {
                        needNotify = false;
                    }
                    break;
            }
            if (needNotify) {
                KLog.e(TAG, "告知上层播放错误了:" + what);
                Bundle bundle = new Bundle();
                bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, String.valueOf(extra));
                sendError(what, bundle);
            }
            // The timer stops in every case. A retry's onPrepared posts it again.
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimerRunnable);
            }
            return false;
        }
    };

    private IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
            KLog.i(TAG, "播放器状态改变:" + what + ",当前线程：" + Thread.currentThread().getName());
            // A retry that reaches code 3 clears the count, so the next failure gets a fresh
            // retry.
            if (what == 3 && mCurrentRetry > 0) {
                mCurrentRetry = 0;
            }
            // Every info event is forwarded with what as the status and extra converted to a
            // string.
            Bundle bundle = new Bundle();
            bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, what);
            bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, String.valueOf(extra));
            sendInfo(bundle);
            return false;
        }
    };

    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            // The final progress is reported as the full duration. The position is then cleared so
            // that a later retry does not seek, and the timer stops.
            if (mListener != null && mTextureView != null) {
                mListener.onProgress(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_PLAYER,
                        IKSVSShortVideoPlayer.PLAYER_PROGRESS_TIMER, (int) mTextureView.getDuration());
            }
            mCurrentPosition = 0;
            Bundle bundle = new Bundle();
            bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, IKSVSShortVideoPlayer.PLAYER_VIDEO_COMPLETION);
            sendInfo(bundle);
            if (mHandler != null) {
                mHandler.removeCallbacks(mTimerRunnable);
            }
        }
    };

    private void sendInfo(final Bundle bundle) {
        if (mHandler != null) {
            // mListener is read when the runnable runs, not when it is posted. Events raised after
            // detach are dropped because mHandler is null.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_PLAYER, bundle);
                    }
                }
            });
        }
    }

    /**
     * Delivered on the main thread in the same way as sendInfo, carrying the event code with the
     * bundle.
     */
    private void sendError(final int event, final Bundle bundle) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onError(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_PLAYER, event, bundle);
                    }
                }
            });
        }
    }


    /**
     * activity 恢复
     * 调用此方法，则重新回到前台并播放
     * 建议在{@link android.app.Activity#onResume()}时调用
     */
    public void onResume() {
        // Does nothing before the first play or after detach. Clearing isBack lets the next
        // preparation start at once, and a deferred start happens here.
        if (mTextureView == null){
            return;
        }
        mTextureView.runInForeground();
        isBack = false;
        if (isResume){
            KLog.e(TAG,"恢复播放");
            isResume = false;
            mTextureView.start();
        }
    }

    /**
     * activity 暂停
     * 调用此方法，则播放器停止播放
     * 建议在{@link android.app.Activity#onPause()}时调用
     */
    public void onPause() {
        // Remembering that playback was running lets onResume restart it, and isBack makes a
        // preparation still in progress defer its start.
        if (mTextureView == null){
            return;
        }
        if (mTextureView.isPlaying()){
            isResume = true;
            KLog.e(TAG,"暂停播放");
        }
        isBack = true;
        mTextureView.runInBackground(false);
        if (mRetryDisposable != null){
            KLog.e(TAG,"取消重试，播放失败");
            sendError(-1004,new Bundle());
            mRetryDisposable.dispose();
            mRetryDisposable = null;
        }
    }

    /**
     * 播放
     */
    public void start() {
        // Both start and pause do nothing until play has created a player.
        if (mTextureView != null) {
            mTextureView.start();
        }
    }

    /**
     * 暂停
     */
    public void pause() {
        if (mTextureView != null) {
            mTextureView.pause();
        }
    }

    /**
     * 获取视频宽度
     */
    public int getVideoWidth(){
        // Width, height and duration are 0 when no player exists, either before the first play or
        // after detach.
        if (mTextureView != null){
            return mTextureView.getVideoWidth();
        }
        return 0;
    }

    /**
     * 获取视频高度
     */
    public int getVideoHeight(){
        if (mTextureView != null){
            return mTextureView.getVideoHeight();
        }
        return 0;
    }

    public long getDuration(){
        if (mTextureView != null){
            return mTextureView.getDuration();
        }
        return 0;
    }

}
