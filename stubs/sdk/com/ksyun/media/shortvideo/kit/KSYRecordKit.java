// Stand-in for the short-video SDK's record kit, which drives a camera, an encoder and a renderer.
// It encodes and draws nothing: it opens the device's camera through android.hardware.Camera, writes
// one segment file per recording that records what it was told, joins the segments on request and
// reports the SDK's info and error codes.
package com.ksyun.media.shortvideo.kit;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.ksyun.media.streamer.capture.AudioPlayerCapture;
import com.ksyun.media.streamer.capture.CameraCapture;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.ksyun.media.streamer.logstats.StatsLogReport;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class KSYRecordKit {
    public interface MergeFilesFinishedListener {
        void onFinished(String outputPath);
    }

    private final CameraCapture cameraCapture = new CameraCapture();
    private final AudioPlayerCapture audioPlayerCapture = new AudioPlayerCapture();
    private final GLRender glRender = new GLRender();
    private final ImgTexFilterMgt filterMgt = new ImgTexFilterMgt();
    private final List<String> recordedFiles = new ArrayList<>();
    private KSYStreamer.OnInfoListener infoListener;
    private KSYStreamer.OnErrorListener errorListener;
    private Camera camera;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean recording;
    private float recordSpeed = 1.0f;
    private float voiceVolume = 1.0f;

    public KSYRecordKit(Context context) {
    }

    /**
     * This setter and the others down to setFrontCameraMirror ignore their arguments, except
     * setCameraFacing, because nothing is encoded here; the SDK's record kit applies such settings
     * to its capture and encoder.
     */
    public void setPreviewFps(float fps) {
    }

    public void setTargetFps(float fps) {
    }

    public void setVideoKBitrate(int kBitrate) {
    }

    public void setAudioKBitrate(int kBitrate) {
    }

    public void setPreviewResolution(int resolution) {
    }

    public void setTargetResolution(int resolution) {
    }

    public void setVideoCodecId(int codecId) {
    }

    public void setEncodeMethod(int method) {
    }

    public void setVideoEncodeProfile(int profile) {
    }

    public void setRotateDegrees(int degrees) {
    }

    public void setEnableRepeatLastFrame(boolean enable) {
    }

    public void setCameraFacing(int facing) {
        cameraFacing = facing;
    }

    public void setFrontCameraMirror(boolean mirror) {
    }

    public void setOnInfoListener(KSYStreamer.OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(KSYStreamer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnLogEventListener(StatsLogReport.OnLogEventListener listener) {
    }

    /**
     * The view is ignored, so no preview is ever drawn on it, unlike the SDK's kit, which renders
     * the camera preview into the view it is given.
     */
    public void setDisplayPreview(GLSurfaceView view) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Opens the camera of the set facing (or the first one) and reports info 1000; error -2001 when
     * the device has no camera or it cannot be opened.
     */
    public void startCameraPreview() {
        stopCameraPreview();
        int count = Camera.getNumberOfCameras();
        int id = 0;
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                id = i;
                break;
            }
        }
        try {
            camera = count > 0 ? Camera.open(id) : null;
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            reportError(-2001);
            return;
        }
        camera.startPreview();
        cameraCapture.setCamera(camera);
        reportInfo(1000);
    }

    public void stopCameraPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        cameraCapture.setCamera(null);
    }

    public CameraCapture getCameraCapture() {
        return cameraCapture;
    }

    public void switchCamera() {
        cameraFacing = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (camera != null) {
            startCameraPreview();
        }
    }

    public boolean isFrontCamera() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Sets the open camera's flash mode to torch or off; false when no camera is open.
     */
    public boolean toggleTorch(boolean open) {
        Camera.Parameters parameters = cameraCapture.getCameraParameters();
        if (parameters == null) {
            return false;
        }
        parameters.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        cameraCapture.setCameraParameters(parameters);
        return true;
    }

    public void setRecordSpeed(float speed) {
        recordSpeed = speed;
    }

    public float getRecordSpeed() {
        return recordSpeed;
    }

    public void setVoiceVolume(float volume) {
        voiceVolume = volume;
    }

    public float getVoiceVolume() {
        return voiceVolume;
    }

    public void startBgm(String path, boolean loop) {
        audioPlayerCapture.start(path, loop);
    }

    public void stopBgm() {
        audioPlayerCapture.stop();
    }

    public AudioPlayerCapture getAudioPlayerCapture() {
        return audioPlayerCapture;
    }

    public GLRender getGLRender() {
        return glRender;
    }

    public ImgTexFilterMgt getImgTexFilterMgt() {
        return filterMgt;
    }

    /**
     * Writes one segment file describing the recording and reports info 1; a segment that cannot
     * be written reports error -4000.
     */
    public boolean startRecord(String path) {
        if (recording) {
            return false;
        }
        String segment = "segment " + (recordedFiles.size() + 1) + " facing=" + cameraFacing
                + " speed=" + recordSpeed
                + " bgm=" + audioPlayerCapture.getPlayingPath() + "\n";
        try {
            OutputStream output = new FileOutputStream(path);
            output.write(segment.getBytes("UTF-8"));
            output.close();
        } catch (IOException e) {
            reportError(-4000);
            return false;
        }
        recordedFiles.add(path);
        recording = true;
        reportInfo(1);
        return true;
    }

    public void stopRecord() {
        if (recording) {
            recording = false;
            reportInfo(2);
        }
    }

    /**
     * Stops, joins every recorded segment in order into mergePath and hands mergePath on.
     */
    public void stopRecord(String mergePath, MergeFilesFinishedListener listener) {
        stopRecord();
        try {
            OutputStream output = new FileOutputStream(mergePath);
            try {
                for (String file : recordedFiles) {
                    InputStream input = new FileInputStream(file);
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                    input.close();
                }
            } finally {
                output.close();
            }
        } catch (IOException e) {
            reportError(-4001);
            return;
        }
        if (listener != null) {
            listener.onFinished(mergePath);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isFileRecording() {
        return recording;
    }

    public int getRecordedFilesCount() {
        return recordedFiles.size();
    }

    public String getLastRecordedFiles() {
        return recordedFiles.isEmpty() ? null : recordedFiles.get(recordedFiles.size() - 1);
    }

    public void deleteRecordFile(String path) {
        if (path != null && recordedFiles.remove(path)) {
            new File(path).delete();
        }
    }

    public void release() {
        stopRecord();
        stopCameraPreview();
        stopBgm();
    }

    private void reportInfo(int what) {
        if (infoListener != null) {
            infoListener.onInfo(what, 0, 0);
        }
    }

    private void reportError(int what) {
        if (errorListener != null) {
            errorListener.onError(what, 0, 0);
        }
    }
}
