// Stand-in for the media SDK's camera hint view interface: the view that shows focus and zoom.
package com.ksyun.media.streamer.capture.camera;

import android.graphics.Rect;

public interface ICameraHintView {
    void startFocus(Rect rect);

    void setFocused(boolean success);

    void updateZoomRatio(float ratio);
}
