// Stand-in for the media SDK's camera touch helper: a tap asks the hint view to show focus on a
// square around the tapped point; it drives no real focus.
package com.ksyun.media.streamer.capture.camera;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.ksyun.media.streamer.capture.CameraCapture;

/**
 * Every event is consumed. A press that lifts less than TAP_SLOP away on both axes shows a
 * 120-pixel square centred on where it lifted.
 */
public class CameraTouchHelper implements View.OnTouchListener {
    private static final int FOCUS_HALF_SIZE = 60;
    private static final int TAP_SLOP = 20;
    private CameraCapture cameraCapture;
    private ICameraHintView hintView;
    private float downX;
    private float downY;

    public void setCameraCapture(CameraCapture cameraCapture) {
        this.cameraCapture = cameraCapture;
    }

    public void setCameraHintView(ICameraHintView hintView) {
        this.hintView = hintView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (hintView != null && Math.abs(event.getX() - downX) < TAP_SLOP
                        && Math.abs(event.getY() - downY) < TAP_SLOP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    hintView.startFocus(new Rect(x - FOCUS_HALF_SIZE, y - FOCUS_HALF_SIZE,
                            x + FOCUS_HALF_SIZE, y + FOCUS_HALF_SIZE));
                }
                return true;
            default:
                return true;
        }
    }
}
