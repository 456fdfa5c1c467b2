/*
 * Runs the example activity from start to finish under Robolectric. It first starts a local
 * KmsServer that holds one music object and a config of three filters, one music entry and one
 * tag. It points the SDK at that server through the ksvs.api.url property and fakes mounted
 * external storage and one front camera. It then builds the activity and answers its last
 * permission request as fully granted. Finally it advances the main looper in 50 ms steps until
 * the activity reports done or a minute has passed.
 */
package com.ksyun.ts.shortvideo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import kms.KmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The smallest host that runs the example here: a device under Robolectric (a camera, mounted
 * storage), the stand-in API server with a config, and a user who grants the permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        KmsServer server = new KmsServer();
        // The config's music entry has a Download URL that points at this object on the same
        // server.
        server.putObject("music/rain.mp3", new byte[4096]);
        server.setConfig("{\"Filters\":["
                + "{\"Id\":1,\"Name\":\"Fresh\",\"Type\":\"freshy\",\"Version\":\"1\"},"
                + "{\"Id\":2,\"Name\":\"Future\",\"Type\":\"Lomo\",\"Version\":\"9\"},"
                + "{\"Id\":3,\"Name\":\"Sunrise\",\"Type\":\"Rise\",\"Version\":\"3\"}],"
                + "\"Music\":[{\"Id\":7,\"Name\":\"Rain\",\"Download\":\"" + server.url() + "music/rain.mp3\"}],"
                + "\"Tags\":[{\"Id\":1,\"Name\":\"travel\"}]}");
        // This must be set before the activity is built, because onCreate creates the data
        // provider and uploader at once.
        System.setProperty("ksvs.api.url", server.url());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is the only camera the device reports, and it faces front.
        ShadowCamera.addCameraInfo(0, camera);

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow application gets the permissions before the callback below, so checks made
        // after the callback see them granted.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // No dialog appears under Robolectric, so the result is delivered by hand; with every
        // entry granted, the activity starts recording.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // One minute bounds the whole chain: both recordings, compose, upload and listing.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!activity.isDone() && System.currentTimeMillis() < deadline) {
            // Each pass moves the main looper's clock on by 50 ms, which lets the activity's 1 s
            // delayed stop fire; the short sleep gives other threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        // The server is stopped before the check, so it is shut down even when the run times out.
        server.stop();
        if (!activity.isDone()) {
            throw new AssertionError("the example did not finish");
        }
    }
}
