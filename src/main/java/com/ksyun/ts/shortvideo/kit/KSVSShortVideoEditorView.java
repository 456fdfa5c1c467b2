/*
 * A RelativeLayout that hosts a full-size GLSurfaceView, creates a video editor from
 * KSVSShortVideoManager as soon as it is built, and passes preview, compose and lifecycle calls to
 * that editor. setCutView hands the scale mode and ratio to the editor, then resizes this view
 * inside its parent to match the ratio. While crop mode is set, a touch listener turns vertical or
 * horizontal drags into crop offsets for the editor, and treats a touch without a drag as a click.
 * Detaching from the window destroys the editor, and every later call is then skipped by its null
 * check.
 */
package com.ksyun.ts.shortvideo.kit;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ksyun.ts.shortvideo.KSVSShortVideoManager;

/**
 * 视频预览控件
 */
public class KSVSShortVideoEditorView extends RelativeLayout {
    private Context mContext;
    private IKSVSShortVideoEditor mVideoEditor;
    private GLSurfaceView mSurfaceView;
    /**
     * Set only through setEditorUrl and read only by startPreview, so the URL must be set before
     * preview starts.
     */
    private String mVideoPath;

    public KSVSShortVideoEditorView(@NonNull Context context) {
        super(context);
        initView();
    }

    public KSVSShortVideoEditorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public KSVSShortVideoEditorView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 预览点击事件
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Runs from every constructor, after the field initializers, so mPreviewViewTouchListener
     * already exists when initEdit installs it.
     */
    private void initView() {
        mContext = getContext();

        mSurfaceView = new GLSurfaceView(mContext);
        LayoutParams surfaceParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceParams.addRule(CENTER_IN_PARENT);
        addView(mSurfaceView, surfaceParams);

        // The surface view must be created and added first, because initEdit gives it to the
        // editor as the display target.
        initEdit();
    }

    //---------------------------------- preview ---------------------------------------
    /**
     * touch触屏区域开关
     *
     * @param open
     */
    public void openTouchMove(boolean open) {
        // Turning the listener off also stops the click callback, because the click is only raised
        // from that listener.
        if (open) {
            setOnTouchListener(mPreviewViewTouchListener);
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * 设置预览区域被点击监听
     *
     * @param l {@link View.OnClickListener}
     */
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // Overrides View's own method and does not register l with the View, so the click fires
        // only from the touch listener's ACTION_UP.
        mOnClickListener = l;
    }
    //---------------------------------- preview ---------------------------------------

    //---------------------------------- edit life cycle ---------------------------------------

    /**
     * 恢复编辑
     */
    public void resumeEdit() {
        // After onDetachedFromWindow the editor is null, so this call and the other forwarding
        // calls do nothing.
        if (mVideoEditor != null) {
            mVideoEditor.onResume();
        }
    }

    /**
     * 暂停编辑
     */
    public void pauseEdit() {
        if (mVideoEditor != null) {
            mVideoEditor.onPause();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The editor is not recreated, so after detach the view's editor calls and touches do
        // nothing.
        if (mVideoEditor != null) {
            mVideoEditor.onDestroy();
        }
        mVideoEditor = null;
    }
    //---------------------------------- edit life cycle ---------------------------------------


    /**
     * 设置填充模式和比例，并按比例调节预览区域大小
     *
     * @param cutModel  填充模式（1 时可拖动预览区域）
     * @param ratioType 填充比例（3: 16:9, 4: 4:3, 5: 1:1）
     */
    public void setCutView(int cutModel, int ratioType) {
        // Stored even when the editor is null, because updatePreviewView checks it to decide
        // whether drags may move the crop.
        this.mCurrentModel = cutModel;
        if (mVideoEditor != null) {
            mVideoEditor.setScaleCut(cutModel, ratioType);
        }
        // Resizing depends on the parent's current size, so calling this before the parent is laid
        // out gives a size of zero.
        resizePreview(ratioType);
    }

    //----------------- common ---------------------------------------------

    /**
     * 初始化编辑对象
     */
    private void initEdit() {
        mVideoEditor = new KSVSShortVideoManager(mContext).createVideoEditor();
        // The editor is initialised before it gets the display, and touch dragging is on by
        // default.
        mVideoEditor.onInit();
        mVideoEditor.setDisplayPreview(mSurfaceView);
        setOnTouchListener(mPreviewViewTouchListener);
    }

    /**
     * 视频发布拼接时间监听
     *
     * @param timerListener
     */
    public void setVideoTimerListener(IKSVSShortVideoEditor.IKSVSShortVideoTimerListener timerListener) {
        if (mVideoEditor != null) {
            // The listener is passed to getVideoTimer. If the editor has already been destroyed,
            // it is dropped without any sign.
            mVideoEditor.getVideoTimer(timerListener);
        }
    }

    /**
     * 设置编辑视频播放链接
     *
     * @param url 视频链接
     */
    public void setEditorUrl(String url) {
        mVideoPath = url;
    }

    /**
     * 获取视频编辑器 {@link IKSVSShortVideoEditor}
     * @return
     */
    public IKSVSShortVideoEditor getEditor() {
        return mVideoEditor;
    }

    /**
     * 开始预览
     */
    public void startPreview() {
        // A null or empty path skips the preview without any sign.
        if (mVideoEditor != null && !TextUtils.isEmpty(mVideoPath)) {
            mVideoEditor.startPreview(mVideoPath);
        }
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        if (mVideoEditor != null) {
            mVideoEditor.stopPreview();
        }
    }

    /**
     * 开始合成
     */
    public void startCompose() {
        if (mVideoEditor != null) {
            mVideoEditor.startCompose();
        }
    }

    /**
     * 停止合成
     */
    public void stopCompose() {
        if (mVideoEditor != null) {
            mVideoEditor.stopCompose();
        }
    }

    /**
     * 根据比例调节预览区域大小
     *
     * @param ratioType 填充比例（3: 16:9, 4: 4:3, 5: 1:1）
     */
    private void resizePreview(int ratioType) {
        // The parent must be a ViewGroup, and further down its layout params must be
        // FrameLayout.LayoutParams, or the casts throw ClassCastException.
        int width = ((ViewGroup) getParent()).getWidth();
        int height = ((ViewGroup) getParent()).getHeight();

        // One side is kept, and the other is worked out from it with integer division. For a
        // 1920x1080 parent with SCALE_TYPE_9_16, the width becomes 1080*9/16 = 607. Other ratio
        // types keep the parent's full size.
        if (width >= height) { //宽大于等于高，按高调整宽
            if (ratioType == IKSVSShortVideoEditor.SCALE_TYPE_3_4) {
                width = height * 3 / 4;
            } else if (ratioType == IKSVSShortVideoEditor.SCALE_TYPE_9_16) {
                width = height * 9 / 16;
            } else if (ratioType == IKSVSShortVideoEditor.SCALE_TYPE_1_1) {
                width = height;
            }
        } else { //高大于宽，按宽调整高
            if (ratioType == IKSVSShortVideoEditor.SCALE_TYPE_3_4) {
                // For a 1080x1920 parent with SCALE_TYPE_3_4, the height becomes 1080*4/3 = 1440
                // and the width stays 1080.
                height = width * 4 / 3;
            } else if (ratioType == IKSVSShortVideoEditor.SCALE_TYPE_9_16) {
                height = width * 16 / 9;
            } else if (ratioType == IKSVSShortVideoEditor.SCALE_TYPE_1_1) {
                height = width;
            }
        }

        FrameLayout.LayoutParams previewViewParams = (FrameLayout.LayoutParams) getLayoutParams();
        previewViewParams.height = height;
        previewViewParams.width = width;
        previewViewParams.gravity = Gravity.CENTER;
        setLayoutParams(previewViewParams);
    }

    /**
     * Drag state is kept between touch events. The start values hold the touch offset from the
     * content origin, and the last raw values hold screen coordinates for updatePreviewView.
     */
    private float mPreviewTouchStartX;
    private float mPreviewTouchStartY;
    private float mLastRawX;
    private float mLastRawY;
    private float mMaxCrop;
    private float mMinCrop;
    private boolean mIsPreviewMoved = false;
    /**
     * A drag counts only after the finger moves more than this many pixels on either axis from the
     * ACTION_DOWN point.
     */
    private int PREVIEW_TOUCH_MOVE_MARGIN = 30;
    private float mTouchLastX;
    private float mTouchLastY;
    private int mCurrentModel = 0;
    /**
     * Returns true for every event, so the view uses all touches, including those that happen
     * while the editor is null.
     */
    private OnTouchListener mPreviewViewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mVideoEditor == null) {
                return true;
            }
            // The raw screen coordinates are saved on each event, because updatePreviewView reads
            // them instead of taking the event.
            mLastRawX = event.getRawX();
            mLastRawY = event.getRawY();
            FrameLayout.LayoutParams previewViewParams = (FrameLayout.LayoutParams) getLayoutParams();
            int contentViewHeight = previewViewParams.height;
            int contentViewWidth = previewViewParams.width;
            // The content origin is the margin moved back by the current crop fraction times the
            // view size, so touch offsets are measured against the whole frame and not the visible
            // part.
            int contentViewLeft = (int) (previewViewParams.leftMargin - contentViewWidth * mVideoEditor.getPreviewCropRect().left);
            int contentViewTop = (int) (previewViewParams.topMargin - contentViewHeight * mVideoEditor.getPreviewCropRect().top);

            switch (event.getAction()) {
                // The start offsets stay zero if the touch is outside the band, and ACTION_MOVE
                // then ignores the drag.
                case MotionEvent.ACTION_DOWN:
                    // 只判断纵向区域
                    if (isPreviewScreenArea(event.getX(), event.getY(), contentViewLeft, contentViewWidth, contentViewTop, contentViewHeight, false, true)) {
                        mPreviewTouchStartX = event.getX() - contentViewLeft;
                        mPreviewTouchStartY = event.getY() - contentViewTop;
                        mTouchLastX = event.getX();
                        mTouchLastY = event.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // mTouchLastX and mTouchLastY are not updated during the move, so the distance
                    // is measured from the ACTION_DOWN point.
                    int moveX = (int) Math.abs(event.getX() - mTouchLastX);
                    int moveY = (int) Math.abs(event.getY() - mTouchLastY);
                    if (mPreviewTouchStartX > 0 && mPreviewTouchStartY > 0 && (moveX > PREVIEW_TOUCH_MOVE_MARGIN || moveY > PREVIEW_TOUCH_MOVE_MARGIN)) {
                        mIsPreviewMoved = true;
                        updatePreviewView();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A touch with no drag past the threshold is sent to the click listener, with
                    // this view as the source.
                    if (mOnClickListener != null && !mIsPreviewMoved) {
                        mOnClickListener.onClick(v);
                    }
                    mIsPreviewMoved = false;
                    mPreviewTouchStartX = 0;
                    mPreviewTouchStartY = 0;
                    mTouchLastX = 0;
                    mTouchLastY = 0;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A drag taken over by a parent ends here, and the next tap clicks again.
                    mIsPreviewMoved = false;
                    break;
                default:
                    break;
            }
            return true;
        }
    };


    /**
     * With only isLandscape true, as ACTION_DOWN calls it, only the y check runs: y must lie
     * strictly between contentViewTop and contentViewHeight.
     */
    private boolean isPreviewScreenArea(float x, float y, int contentViewLeft, int contentViewWidth, int contentViewTop, int contentViewHeight, boolean isPortrait, boolean isLandscape) {
        if (isPortrait && isLandscape) {
            if (x > contentViewLeft && x < contentViewWidth
                    && y > contentViewTop && y < contentViewHeight) {
                return true;
            }
        } else if (isPortrait) {
            if (x > contentViewLeft && x < contentViewWidth) {
                return true;
            }
        } else if (isLandscape) {
            if (y > contentViewTop && y < contentViewHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据触摸位置更新预览裁剪区域
     */
    public void updatePreviewView() {
        // A crop scale of zero or less means there is no spare length to pan, so nothing is
        // changed.
        if (mVideoEditor == null || mVideoEditor.getCropScale() <= 0) {
            return;
        }

        if (mCurrentModel != IKSVSShortVideoEditor.SCALING_MODE_CROP) {
            return;
        }

        FrameLayout.LayoutParams previewViewParams = (FrameLayout.LayoutParams) getLayoutParams();
        int contentViewHeight = previewViewParams.height;
        int contentViewWidth = previewViewParams.width;

        if (!mVideoEditor.isLandscape()) {
            // yCrop is the screen position that the content's top edge would move to. It is
            // clamped so the frame moves up by at most cropScale times the height, and never down
            // past topMargin.
            float yCrop = mLastRawY - mPreviewTouchStartY;

            mMaxCrop = previewViewParams.topMargin;
            // Example: height 1440, topMargin 0 and crop scale 0.25 give limits of -360 and 0. A
            // yCrop of -200 then gives a crop fraction of 200/1440, about 0.139.
            mMinCrop = 0 - mVideoEditor.getCropScale() * contentViewHeight + previewViewParams.topMargin;

            if (yCrop > mMaxCrop) {
                yCrop = mMaxCrop;
            }

            if (yCrop < mMinCrop) {
                yCrop = mMinCrop;
            }
            // The clamped offset is passed as a fraction of the view height, which is positive
            // when the content moves up.
            mVideoEditor.setPreviewCrop(0, 0 - yCrop / contentViewHeight, 1, 0);
        } else {
            float xCrop = mLastRawX - mPreviewTouchStartX;

            mMaxCrop = 0;
            // Horizontally the upper limit is 0 and not leftMargin, while the lower limit still
            // adds leftMargin.
            mMinCrop = 0 - mVideoEditor.getCropScale() * contentViewWidth + previewViewParams.leftMargin;

            if (xCrop > mMaxCrop) {
                xCrop = mMaxCrop;
            }

            if (xCrop < mMinCrop) {
                xCrop = mMinCrop;
            }
            // The offset is passed as a fraction of the view width in the first argument,
            // mirroring the vertical case.
            mVideoEditor.setPreviewCrop(0 - xCrop / contentViewWidth, 0, 0, 1);
        }
    }
}
