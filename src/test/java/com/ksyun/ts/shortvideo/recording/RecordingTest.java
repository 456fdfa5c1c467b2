/*
 * Tests the record view and its ShortVideoRecorder under Robolectric with shadowed cameras. setUp
 * registers one back and one front camera and builds a fresh activity. Each test creates a view,
 * grants or withholds camera and audio permission, and calls resumePreview before anything that
 * needs the camera. Results come from the shared Events listener, from the live camera parameters,
 * and from the ShortVideoKit reached by reflection through the recorder's private recordKit field.
 * Callbacks posted to the main thread are delivered only where a test idles the looper, so the
 * order of idle calls matters.
 */
package com.ksyun.ts.shortvideo.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ksyun.media.streamer.filter.imgtex.ImgBeautySoftFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautySpecialEffectsFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautyStylizeFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterBase;
import com.ksyun.ts.shortvideo.Await;
import com.ksyun.ts.shortvideo.Events;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.core.ShortVideoKit;
import com.ksyun.ts.shortvideo.kit.KSVSShortVideoRecordView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Replaced each time setUp runs, including the second call inside the camera error test.
     */
    private Activity activity;
    private final Events events = new Events();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing first keeps exactly the two entries below, even when setUp runs twice in one
        // test.
        ShadowCamera.clearCameraInfo();
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Grants both permissions at the application level; tests that need the camera call this
     * before view().
     */
    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    private KSVSShortVideoRecordView view() {
        // Each new view becomes the activity's content and takes the shared listener, so creating
        // a second view replaces the first on screen.
        KSVSShortVideoRecordView view = new KSVSShortVideoRecordView(activity);
        activity.setContentView(view);
        view.setIKSVSShortVideoListener(events);
        return view;
    }

    private static ShortVideoKit kit(KSVSShortVideoRecordView view) throws Exception {
        // The cast and get assume getVideoRecording returns a ShortVideoRecorder; any other
        // implementation makes field.get throw.
        Field field = ShortVideoRecorder.class.getDeclaredField("recordKit");
        field.setAccessible(true);
        return (ShortVideoKit) field.get(view.getVideoRecording());
    }

    private static Camera.Parameters camera(KSVSShortVideoRecordView view) {
        // Returns null while no camera is open: before permission is granted and after
        // pausePreview.
        return view.getVideoRecording().getCameraCapture().getCameraParameters();
    }

    /**
     * Runs the main looper a millisecond later, so that each segment gets a name of its own.
     */
    private void idle() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; every call builds a separate
        // MotionEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theViewAsksForPermissionsAndAGrantStartsTheCamera() {
        KSVSShortVideoRecordView view = view();
        // With no grant, creating the view requests both permissions, and the camera stays closed
        // until a granted result arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(List.of(request.requestedPermissions).containsAll(
                List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        assertNull(camera(view));

        view.onRequestPermissionsResult(request.requestCode, new int[]{PackageManager.PERMISSION_GRANTED});
        // The 50hz antibanding setting shows that the camera opened and was configured.
        assertEquals("50hz", camera(view).getAntibanding());
    }

    @Test
    public void afterThreeRefusalsTheViewAsksNoMore() {
        KSVSShortVideoRecordView view = view();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The first two denials each lead resumePreview to make a new request; after the third,
        // the last request stays the same object, so no new one was made.
        for (int i = 0; i < 3; i++) {
            ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
            view.onRequestPermissionsResult(last.requestCode, denied);
            view.resumePreview();
            if (i < 2) {
                assertNotSame(last, shadowOf(activity).getLastRequestedPermission());
            } else {
                assertSame(last, shadowOf(activity).getLastRequestedPermission());
            }
        }
    }

    @Test
    public void segmentsAreRecordedDeletedAndComposed() throws Exception {
        grant();
        KSVSShortVideoRecordView view = view();
        view.resumePreview();
        view.start();
        idle();
        // The second start comes while recording is already running, and it causes the single
        // error -230004; each stop and idle closes one segment, so statuses alternate 10000 and
        // 10001 three times.
        view.start();
        view.stop();
        idle();
        view.start();
        view.stop();
        idle();
        view.start();
        view.stop();
        idle();
        assertEquals(List.of(10000, 10001, 10000, 10001, 10000, 10001), events.statuses());
        assertEquals(List.of(-230004), events.errors);
        assertEquals(3, view.getVideoRecording().getRecordedFilesCount());
        // Deleting the last segment leaves two, and compose writes a file listing only segments 1
        // and 2, one per line.
        view.deleteLastRecordFile();
        assertEquals(2, view.getVideoRecording().getRecordedFilesCount());

        view.compose();
        Await.until(() -> events.info(10002) != null);
        String path = events.info(10002).getString("record_info_record_video_path");
        List<String> segments = Files.readAllLines(Paths.get(path));
        assertEquals(2, segments.size());
        assertTrue(segments.get(0).startsWith("segment 1 "));
        assertTrue(segments.get(1).startsWith("segment 2 "));
    }

    @Test
    public void aTimedRecordCountsDownBeforeItStarts() {
        grant();
        KSVSShortVideoRecordView view = view();
        view.resumePreview();
        // A three-second timing reports three progress pairs before recording starts: i = 0 gives
        // {2, 2}, then {2, 1} and {2, 0}.
        view.setTimingRecord(3);
        view.start();
        Await.until(() -> events.info(10000) != null);
        assertEquals(3, events.progress.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new int[]{2, 2 - i}, events.progress.get(i));
        }
    }

    @Test
    public void aCountdownEndsAtStopStartsOverAfterAPauseAndRunsOnceWhenStartedTwice() {
        grant();
        KSVSShortVideoRecordView view = view();
        view.resumePreview();
        // With a one-second timing, a stop during the countdown cancels it, and a pausePreview
        // cancels it as well, so neither start leads to recording.
        view.setTimingRecord(1);
        view.start();
        view.stop();
        Await.idleFor(1500);
        assertFalse(view.getVideoRecording().isRecording());

        view.start();
        view.pausePreview();
        Await.idleFor(1500);
        assertFalse(view.getVideoRecording().isRecording());
        view.resumePreview();
        // Only the start after resumePreview runs its countdown, which gives one 10000 status and
        // one progress entry.
        view.start();
        Await.idleFor(2500);
        assertTrue(view.getVideoRecording().isRecording());
        assertEquals(List.of(10000), events.statuses());
        assertEquals(1, events.progress.size());
    }

    @Test
    public void settingsReachTheKit() throws Exception {
        grant();
        KSVSShortVideoRecordView view = view();
        view.resumePreview();
        ShortVideoKit kit = kit(view);

        // Sepia puts a soft beauty filter first and a special effects filter with id 4 second;
        // Lomo replaces the second with a stylize filter with id 7; "none" leaves only the beauty
        // filter; turning beauty off empties the list.
        filter(view, "sepia");
        List<ImgTexFilterBase> filters = kit.getImgTexFilterMgt().getFilters();
        assertTrue(filters.get(0) instanceof ImgBeautySoftFilter);
        assertEquals(4, ((ImgBeautySpecialEffectsFilter) filters.get(1)).getEffectId());
        filter(view, "Lomo");
        assertEquals(7, ((ImgBeautyStylizeFilter) kit.getImgTexFilterMgt().getFilters().get(1)).getEffectId());
        filter(view, "none");
        assertEquals(1, kit.getImgTexFilterMgt().getFilters().size());
        view.getVideoRecording().enableBeauty(false);
        assertTrue(kit.getImgTexFilterMgt().getFilters().isEmpty());

        // Flash on means torch mode; switchCamera returns true and the kit then reports the back
        // camera, so the view started on the front one.
        view.getVideoRecording().setFlash(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(view).getFlashMode());
        assertTrue(view.getVideoRecording().switchCamera());
        assertFalse(kit.isFrontCamera());
        view.getVideoRecording().onSpeedClick(1.5f);
        assertEquals(1.5f, kit.getRecordSpeed(), 0f);
        view.getVideoRecording().setVoiceVolume(0.3f);
        assertEquals(0.3f, view.getVideoRecording().getVoiceVolume(), 0f);
        // The music volume is passed on to the kit's audio player capture as well as kept by the
        // recorder.
        view.getVideoRecording().setMuiscVolume(0.6f);
        assertEquals(0.6f, view.getVideoRecording().getMuiscVolume(), 0f);
        assertEquals(0.6f, kit.getAudioPlayerCapture().getVolume(), 0f);

        MusicInfo music = new MusicInfo();
        music.setPath("/music/rain.mp3");
        view.setBackgroudMusic(music);
        assertEquals("/music/rain.mp3", kit.getAudioPlayerCapture().getPlayingPath());
        // Passing null stops the background music, and the playing path becomes null.
        view.setBackgroudMusic(null);
        assertNull(kit.getAudioPlayerCapture().getPlayingPath());
    }

    @Test
    public void exposureFollowsTheCameraRangeAndAVerticalSwipe() {
        grant();
        KSVSShortVideoRecordView view = view();
        view.resumePreview();
        Camera.Parameters parameters = camera(view);
        // The exposure range is widened to -12..12 on the live parameters before any exposure
        // call.
        parameters.set("min-exposure-compensation", -12);
        parameters.set("max-exposure-compensation", 12);
        view.getVideoRecording().getCameraCapture().setCameraParameters(parameters);

        // A value of 50 gives camera compensation 0, and the recorder reports 48 back.
        view.getVideoRecording().setExposureCompensation(50);
        assertEquals(0, camera(view).getExposureCompensation());
        assertEquals(48, view.getVideoRecording().getExposureCompensation());

        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // Swiping up by a quarter of the display height reports one progress pair {1, 73} and sets
        // the compensation to 6.
        touch(view, MotionEvent.ACTION_DOWN, 100, height / 2f);
        touch(view, MotionEvent.ACTION_MOVE, 100, height / 2f - height / 4f);
        touch(view, MotionEvent.ACTION_UP, 100, height / 2f - height / 4f);
        assertArrayEquals(new int[]{1, 73}, events.progress.get(0));
        assertEquals(6, camera(view).getExposureCompensation());

        // A mostly sideways swipe, to the right as to the left, leaves the exposure.
        for (int dx : new int[]{40, -40}) {
            touch(view, MotionEvent.ACTION_DOWN, 500, 500);
            touch(view, MotionEvent.ACTION_MOVE, 500 + dx, 520);
            touch(view, MotionEvent.ACTION_UP, 500 + dx, 520);
        }
        // The sideways swipes add no progress entry, so only the one from the vertical swipe is
        // left.
        assertEquals(1, events.progress.size());
    }

    @Test
    public void aTapShowsTheFocusBitmapForTwoSeconds() {
        grant();
        KSVSShortVideoRecordView view = view();
        view.setFocusingBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // The focus image is the view's second child; 2.1 s of looper time is just past the two
        // seconds after which it hides.
        ImageView focus = (ImageView) view.getChildAt(1);
        touch(view, MotionEvent.ACTION_DOWN, 200, 300);
        touch(view, MotionEvent.ACTION_UP, 200, 300);
        assertEquals(View.VISIBLE, focus.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, focus.getVisibility());
    }

    @Test
    public void aCameraErrorBlocksRecordingAndARecordingErrorStopsIt() {
        grant();
        // Clearing the cameras after the grant leaves no camera, so start reports -10000 and then
        // -230003.
        ShadowCamera.clearCameraInfo();
        KSVSShortVideoRecordView view = view();
        view.resumePreview();
        view.start();
        idle();
        assertEquals(List.of(-10000, -230003), events.errors);

        // Rebuilds the cameras and the activity in the same test; the earlier errors are cleared
        // so only the next error is checked.
        setUp();
        grant();
        events.errors.clear();
        view = view();
        view.resumePreview();
        view.start();
        idle();
        ShortVideoRecorder recorder = (ShortVideoRecorder) view.getVideoRecording();
        // A listener built directly on the recorder forwards onError(-4000) as error -4000 and
        // stops recording.
        new ShortVideoRecorder.RecordErrorListener(recorder).onError(-4000, 0, 0);
        idle();
        assertEquals(List.of(-4000), events.errors);
        assertFalse(recorder.isRecording());
    }

    @Test
    public void pausingStopsARecordingThatResumingStartsAgain() {
        grant();
        KSVSShortVideoRecordView view = view();
        view.resumePreview();
        view.start();
        idle();
        // Pausing stops recording and closes the camera; resuming reopens it and starts recording
        // again, giving statuses 10000, 10001, 10000 and two recorded files.
        view.pausePreview();
        idle();
        assertFalse(view.getVideoRecording().isRecording());
        assertNull(camera(view));
        view.resumePreview();
        idle();
        assertTrue(view.getVideoRecording().isRecording());
        assertEquals(List.of(10000, 10001, 10000), events.statuses());
        assertEquals(2, view.getVideoRecording().getRecordedFilesCount());
    }

    private static void filter(KSVSShortVideoRecordView view, String type) {
        // Only the type is set; setFilter is expected to choose the filter from the type alone.
        FilterInfo filter = new FilterInfo();
        filter.setType(type);
        view.getVideoRecording().setFilter(filter);
    }
}
