// Stand-in for the media SDK's camera capture: it holds the android.hardware.Camera that the record
// kit opens and passes its parameters through; it captures no frames.
package com.ksyun.media.streamer.capture;

import android.hardware.Camera;

public class CameraCapture {
    private Camera camera;

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Null while no camera is open.
     */
    public Camera.Parameters getCameraParameters() {
        return camera != null ? camera.getParameters() : null;
    }

    public void setCameraParameters(Camera.Parameters parameters) {
        if (camera != null) {
            camera.setParameters(parameters);
        }
    }
}
