/*
 * Hosts a camera preview and a short-video recording object inside a FrameLayout, adding its own
 * exposure swipe, a focus indicator and a countdown before recording. The constructor creates the
 * recorder through KSVSShortVideoManager, binds it to a full-size GLSurfaceView, installs a
 * CameraTouchHelper for camera touches and requests camera, audio and storage permissions. The
 * host Activity is expected to forward permission results to onRequestPermissionsResult and to
 * call pausePreview and resumePreview from its lifecycle. The camera preview starts only when a
 * permission grant arrives or in resumePreview. Detaching the view destroys the recorder and
 * cancels any countdown.
 */
package com.ksyun.ts.shortvideo.kit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ksyun.media.streamer.capture.camera.CameraTouchHelper;
import com.ksyun.media.streamer.capture.camera.ICameraHintView;
import com.ksyun.ts.shortvideo.KSVSShortVideoManager;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.common.util.KLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * Implements ICameraHintView so the CameraTouchHelper set up in openRecord can call startFocus to
 * show the focus bitmap at the touched area.
 */
public class KSVSShortVideoRecordView extends FrameLayout implements ICameraHintView {

    private Context mContext;
    private static final String TAG = KSVSShortVideoRecordView.class.getName();
    private GLSurfaceView mGlSurfaceView;
    private IKSVSShortVideoRecording mVideoRecording;
    /**
     * When false, dispatchTouchEvent skips the vertical exposure swipe and passes every event
     * straight on.
     */
    private boolean isTouchGesture = true;
    private float mFirstX, mFirstY;
    /**
     * Countdown length in seconds; zero or a negative value makes start begin recording at once.
     */
    private int mTimerRecord = 0;
    private Disposable mTimerDisposable;
    private IKSVSShortVideoListener mListener;
    private MusicInfo mBackMusicInfo;
    private boolean isTouchMove = false;
    private int mCurrentLocal, mCurrentExposure;
    /**
     * Set when pausePreview stops an active recording, so the next successful camera preview start
     * restarts recording and clears the flag.
     */
    private boolean isResume;
    /**
     * Set when pausePreview cancels a running countdown, so resumePreview starts the countdown
     * again from the full mTimerRecord.
     */
    private boolean isTimerPaused;
    /**
     * Counts camera permission denials. Once it reaches 3, startCameraPreviewWithPermCheck stops
     * asking and calls startCameraPreview directly. Any grant resets it to 0.
     */
    private int mCameraAuthorizeNum;
    /**
     * Both permission requests use this one code, so onRequestPermissionsResult handles either
     * request in the same branch.
     */
    private final static int PERMISSION_REQUEST_CAMERA_AUDIOREC = 1;
    /**
     * Bound to the main looper so mHideFocus runs on the UI thread, where the focus view may be
     * changed.
     */
    private Handler mHandler;
    private ImageView mFocusView;
    private FrameLayout.LayoutParams mFocusParams;

    public KSVSShortVideoRecordView(@NonNull Context context) {
        super(context);
        initView();
    }

    public KSVSShortVideoRecordView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public KSVSShortVideoRecordView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mContext = getContext();
        LayoutParams para = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Built from the application context and added filling the parent before openRecord hands
        // it to the recorder as the preview target.
        mGlSurfaceView = new GLSurfaceView(getContext().getApplicationContext());
        addView(mGlSurfaceView, para);
        mHandler = new Handler(Looper.getMainLooper());
        openRecord();
    }

    /**
     * The recorder is initialised before the preview view and the camera capture are taken from
     * it. During construction no listener is set yet, so a permission error on old platforms is
     * only logged. If all permissions are already granted, nothing starts here.
     */
    private final void openRecord() {
        KSVSShortVideoManager videoManager = new KSVSShortVideoManager(mContext);
        mVideoRecording = videoManager.createVideoRecording();
        mVideoRecording.onInit();
        mVideoRecording.setDisplayPreview(mGlSurfaceView);
        CameraTouchHelper cameraTouchHelper = new CameraTouchHelper();
        cameraTouchHelper.setCameraCapture(mVideoRecording.getCameraCapture());
        // The CameraTouchHelper receives touches only through super.dispatchTouchEvent, after the
        // exposure handling below has seen them.
        setOnTouchListener(cameraTouchHelper);
        cameraTouchHelper.setCameraHintView(this);
        mCameraAuthorizeNum = 0;
        startAllWithPermCheck();

    }

    public void start() {
        if (mTimerRecord > 0) {
            // Countdown before recording. With mTimerRecord = 3, the ticks report 2, 1, 0 as
            // progress type 2, and recording starts on the third tick, about 3 s later. A
            // countdown already running is replaced, so only one starts the recording.
            if (mTimerDisposable != null) {
                mTimerDisposable.dispose();
            }
            // interval emits its first tick one second after subscribing, so each tick is one
            // counted second.
            mTimerDisposable = Observable.interval(1, TimeUnit.SECONDS).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<Long>() {
                        // Copies mTimerRecord when the countdown starts, so calling
                        // setTimingRecord later does not change a countdown already running.
                        int timer = mTimerRecord;

                        @Override
                        public void accept(Long aLong) {
                            timer--;
                            if (mListener != null) {
                                mListener.onProgress(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_RECORD,
                                        IKSVSShortVideoRecording.RECORD_PROGRESS_TIMER, timer);
                            }
                            if (timer <= 0) {
                                mVideoRecording.start();
                                mTimerDisposable.dispose();
                                mTimerDisposable = null;
                            }
                        }
                    });
        } else {
            mVideoRecording.start();
        }
    }

    /**
     * Passes false to stop, as pausePreview and deleteLastRecordFile do. compose passes true.
     */
    public void stop() {
        // A stop during the countdown cancels it.
        if (mTimerDisposable != null) {
            mTimerDisposable.dispose();
            mTimerDisposable = null;
        }
        isTimerPaused = false;
        if (mVideoRecording.isRecording()) {
            mVideoRecording.stop(false);
        }
    }

    /**
     * Removes the touch listener installed in openRecord whatever the value is, so
     * CameraTouchHelper stops receiving touches after any call.
     */
    public void setTouchGesture(boolean touchGesture) {
        isTouchGesture = touchGesture;
        setOnTouchListener(null);
    }

    public void setTimingRecord(int timer) {
        mTimerRecord = timer;
    }

    public void setBackgroudMusic(MusicInfo musicInfo) {
        mBackMusicInfo = musicInfo;
        mVideoRecording.setBackgroudMusic(mBackMusicInfo);
    }

    /**
     * Calls stop(true) even when no recording is active, unlike the other stop paths, which check
     * isRecording first.
     */
    public void compose() {
        mVideoRecording.stop(true);
    }

    /**
     * Re-applies the music that pausePreview cleared, then rechecks camera permission before
     * starting the preview.
     */
    public void resumePreview() {
        mVideoRecording.setBackgroudMusic(mBackMusicInfo);
        mVideoRecording.onResume();
        startCameraPreviewWithPermCheck();
        if (isTimerPaused) {
            isTimerPaused = false;
            start();
        }
    }

    /**
     * Clears the background music before pausing, and stops an active recording so it can be
     * restarted after the resume.
     */
    public void pausePreview() {
        mVideoRecording.setBackgroudMusic(null);
        // A countdown stops with the preview and starts over when it resumes.
        if (mTimerDisposable != null) {
            mTimerDisposable.dispose();
            mTimerDisposable = null;
            isTimerPaused = true;
        }
        if (mVideoRecording.isRecording()) {
            isResume = true;
            mVideoRecording.stop(false);
        }
        mVideoRecording.onPause();
    }

    /**
     * An active recording is stopped first, then the last recorded file is deleted.
     */
    public void deleteLastRecordFile() {
        if (mVideoRecording.isRecording()) {
            mVideoRecording.stop(false);
        }
        mVideoRecording.deleteLastRecordFile();
    }

    public IKSVSShortVideoRecording getVideoRecording() {
        return mVideoRecording;
    }

    /**
     * The countdown is disposed as well, so no pending tick can call start on the released
     * recorder.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeAllViews();
        mGlSurfaceView = null;
        if (mVideoRecording != null) {
            mVideoRecording.onDestroy();
            mVideoRecording = null;
        }
        if (mTimerDisposable != null) {
            mTimerDisposable.dispose();
            mTimerDisposable = null;
        }

    }

    /**
     * The same listener receives events from this view (countdown, exposure, errors) and from the
     * recorder.
     */
    public void setIKSVSShortVideoListener(IKSVSShortVideoListener listener) {
        mListener = listener;
        mVideoRecording.setIKSVSShortVideoListener(mListener);
    }

    /**
     * Only grantResults[0] is checked. In both request arrays that entry is CAMERA, so the audio
     * and storage results do not affect this branch.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA_AUDIOREC: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    mCameraAuthorizeNum = 0;
                    mVideoRecording.startCameraPreview();
                    if (isResume) {
                        isResume = false;
                        mVideoRecording.start();
                    }
                } else {
                    // permission denied
                    mCameraAuthorizeNum++;
                    KLog.e(TAG, "No CAMERA or AudioRecord permission");
                }
                return;
            }

        }
    }

    private void sendStatus(int statusInt, String statusString) {
        Bundle bundle = new Bundle();
        bundle.putInt(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_STATUS_INT, statusInt);
        bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, statusString);
        mListener.onInfo(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_RECORD, bundle);
    }

    /**
     * Errors go out as an onError call, with the message in a Bundle under
     * KSVS_LISTENER_BUNDLE_MESSAGE.
     */
    private void sendError(int errorNum, String errorMsg) {
        // the listener is not set yet while the constructor checks permissions
        if (mListener == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(IKSVSShortVideoListener.KSVS_LISTENER_BUNDLE_MESSAGE, errorMsg);
        mListener.onError(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_RECORD, errorNum, bundle);
    }

    /**
     * Only CAMERA is rechecked here. Below Android M, permissions cannot be requested at runtime,
     * so an error is sent and the preview is not started.
     */
    private void startCameraPreviewWithPermCheck() {
        int cameraPerm = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        if (cameraPerm != PackageManager.PERMISSION_GRANTED && mCameraAuthorizeNum < 3) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                sendError(IKSVSShortVideoRecording.RECORD_ERROR_CAMERA_NOT_PERMISSION, "No CAMERA permission");
                KLog.e(TAG, "No CAMERA permission,check permission");
            } else {
                String[] CAMERA_PERMISSIONS = {
                    Manifest.permission.CAMERA,
                };

                ActivityCompat.requestPermissions((Activity) mContext, CAMERA_PERMISSIONS, PERMISSION_REQUEST_CAMERA_AUDIOREC);
            }
        } else {
            mVideoRecording.startCameraPreview();
            if (isResume) {
                isResume = false;
                mVideoRecording.start();
            }
        }
    }

    /**
     * If any of the permissions is missing on Android M or later, one request covers camera, audio
     * and external storage. The result comes back through onRequestPermissionsResult.
     */
    private void startAllWithPermCheck() {

        int audioPerm = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO);
        int cameraPerm = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        if ((cameraPerm != PackageManager.PERMISSION_GRANTED) ||
            (audioPerm != PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                sendError(IKSVSShortVideoRecording.RECORD_ERROR_CAMERA_NOT_PERMISSION, "No CAMERA or AudioRecord permission");
                KLog.e(TAG, "No AudioRecord permission,check permission");
                return;
            } else {
                String[] AV_PERMISSIONS = {
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions((Activity) mContext, AV_PERMISSIONS, PERMISSION_REQUEST_CAMERA_AUDIOREC);
            }
        }
    }

    /**
     * Replaces any earlier indicator with a new transparent-backed ImageView that stays hidden
     * until startFocus positions and shows it.
     */
    public void setFocusingBitmap(Bitmap bitmap) {
        if (mFocusView != null) {
            removeView(mFocusView);
        }
        mFocusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mFocusView = new ImageView(getContext());
        mFocusView.setImageBitmap(bitmap);
        mFocusView.setBackgroundColor(0);
        mFocusView.setVisibility(GONE);
        addView(mFocusView, mFocusParams);
    }

    public GLSurfaceView getGlSurfaceView() {
        return mGlSurfaceView;
    }

    /**
     * Multi-touch gestures, a released recorder and disabled gestures skip the exposure logic and
     * are dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getPointerCount() > 1 || mVideoRecording == null || !isTouchGesture) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mFirstX = ev.getX();
                mFirstY = ev.getY();
                isTouchMove = false;
                mCurrentExposure = mVideoRecording.getExposureCompensation();
                mCurrentLocal = getMapLocal(mFirstY);
                break;
            case MotionEvent.ACTION_MOVE:
                double y = ev.getY() - mFirstY;
                double x = ev.getX() - mFirstX;
                //手指向上或者向下移动
                if (Math.abs(y) > Math.abs(x) + 30) {
                    isTouchMove = true;
                    int currLocal = getMapLocal(y);
                    // Upward movement raises exposure. For example, with exposure 50 at finger
                    // down and a slide height of 1000, moving 200 px up gives a local value of -20
                    // and exposure 70. Moving 600 px down gives -10, which is clamped to 0.
                    int currExposure = mCurrentExposure - currLocal;
                    if (currExposure < 0) {
                        currExposure = 0;
                    }
                    if (currExposure > 100) {
                        currExposure = 100;
                    }
                    mVideoRecording.setExposureCompensation(currExposure);
                    if (mListener != null) {
                        mListener.onProgress(IKSVSShortVideoListener.KSVS_LISTENER_TYPE_RECORD,
                                IKSVSShortVideoRecording.RECORD_PROGRESS_EXPOSURE_COMPENSATION, currExposure);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a swipe, the up event is consumed here and never reaches the children or
                // the CameraTouchHelper.
                if (isTouchMove) {
                    return isTouchMove;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Converts a distance into a percentage of the slide height, truncated toward zero. For
     * example, 150 px on a 1000 px view gives 15.
     */
    private int getMapLocal(double y) {
        return (int) (y / getSlideHeight() * 100);
    }

    /**
     * Uses the view's own height once laid out, otherwise the default display height, so the
     * division never uses zero.
     */
    private int getSlideHeight() {
        int maxHeight = getHeight();
        if (maxHeight <= 0) {
            // the view height is 0 before it has been laid out
            maxHeight = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getHeight();
        }
        return maxHeight;
    }

    /**
     * Cancels any pending hide first, so repeated focus taps keep the indicator visible. The focus
     * rect's top-left corner becomes the indicator's margins, and it hides again after 2000 ms.
     */
    public void startFocus(Rect focusRect) {
        mHandler.removeCallbacks(mHideFocus);
        if (mFocusView == null) {
            return;
        }
        mFocusParams.leftMargin = focusRect.left;
        mFocusParams.topMargin = focusRect.top;
        mFocusView.setLayoutParams(mFocusParams);
        mFocusView.setVisibility(VISIBLE);
        mHandler.postDelayed(mHideFocus, 2000);
    }

    public void setFocused(boolean handled) {

    }

    public void updateZoomRatio(float zoom) {

    }

    /**
     * Hides the focus indicator. It is posted by startFocus and cancelled on the next focus.
     */
    private Runnable mHideFocus = new Runnable() {
        @Override
        public void run() {
            if (mFocusView != null) {
                mFocusView.setVisibility(GONE);
            }
        }
    };
}
