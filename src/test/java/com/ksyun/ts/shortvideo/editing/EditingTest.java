/*
 * Drives KSVSShortVideoEditorView inside a 1080x1920 FrameLayout of a Robolectric activity,
 * editing a temporary file whose duration and size are given to ShadowMediaMetadataRetriever. The
 * Events object is the editor's listener and collects statuses, errors, progress and info bundles.
 * Preview time passes by idling the main looper, while compose results are polled with Await. The
 * editor's KSYEditKit is read by reflection from its editKit field, to inspect the player and the
 * filter chain.
 */
package com.ksyun.ts.shortvideo.editing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.ksyun.media.shortvideo.kit.KSYEditKit;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautySpecialEffectsFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgBeautyStylizeFilter;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterBase;
import com.ksyun.ts.shortvideo.Await;
import com.ksyun.ts.shortvideo.Events;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.util.FileUtil;
import com.ksyun.ts.shortvideo.kit.KSVSShortVideoEditorView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    private Activity activity;
    private KSVSShortVideoEditorView view;
    private File video;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        view = new KSVSShortVideoEditorView(activity);
        // The explicit layout gives the view its full 1080x1920 size before the tests check the
        // sizes that setCutView produces.
        parent.addView(view, new FrameLayout.LayoutParams(1080, 1920));
        activity.setContentView(parent);
        parent.layout(0, 0, 1080, 1920);
        view.getEditor().setIKSVSShortVideoListener(events);
        video = File.createTempFile("edit", ".mp4");
        Files.write(video.toPath(), "picture ".repeat(5000).getBytes(StandardCharsets.UTF_8));
        // 5000 ms at 1080x1920, the values the timer and compose checks expect.
        describe(video.getPath(), 5000, 1080, 1920);
    }

    private static void describe(String path, long duration, int width, int height) {
        // Metadata values are strings, so each number is appended to empty text.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
    }

    private KSYEditKit kit() throws Exception {
        // Reads the private editKit field; renaming that field or changing its type breaks every
        // test that calls kit().
        Field field = ShortVideoEditor.class.getDeclaredField("editKit");
        field.setAccessible(true);
        return (KSYEditKit) field.get(view.getEditor());
    }

    private void idleFor(long millis) {
        // Moves the main looper's clock forward and runs whatever falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void thePreviewPlaysPausesResumesAndSeeks() throws Exception {
        List<long[]> timer = new ArrayList<>();
        view.setEditorUrl(video.getPath());
        view.startPreview();
        // Each report is {current, total} in ms; 2000 ms of idling from the start leaves {2000,
        // 5000} as the last report.
        view.setVideoTimerListener((current, total) -> timer.add(new long[]{current, total}));
        idleFor(2000);
        assertArrayEquals(new long[]{2000, 5000}, timer.get(timer.size() - 1));

        view.getEditor().pausePreview();
        int reported = timer.size();
        idleFor(2000);
        assertEquals(reported, timer.size());
        view.getEditor().seekTo(3000);
        view.getEditor().resumePreview();
        idleFor(1000);
        // A seek to 3000 followed by 1000 ms of play gives 4000.
        assertArrayEquals(new long[]{4000, 5000}, timer.get(timer.size() - 1));

        // The host's lifecycle pauses and resumes the preview, which then loops to the start.
        view.pauseEdit();
        reported = timer.size();
        idleFor(2000);
        assertEquals(reported, timer.size());
        view.resumeEdit();
        idleFor(1000);
        // Resumed at 4000, 1000 ms more reaches the 5000 end and wraps, so the last report is 0.
        assertArrayEquals(new long[]{0, 5000}, timer.get(timer.size() - 1));
        view.getEditor().pausePreview();
        view.pauseEdit();
        view.resumeEdit();
        // A preview the user paused stays paused through a host pause and resume.
        assertFalse(kit().getMediaPlayer().isPlaying());

        // Over a range the timer runs from 0 to the range's length and starts again.
        view.getEditor().setEditPreviewRanges(1500, 4500, true);
        reported = timer.size();
        idleFor(4000);
        view.getEditor().seekTo(500);
        idleFor(1000);
        List<long[]> ranged = timer.subList(reported, timer.size());
        // The range 1500 to 4500 is 3000 long. 4000 ms of idling reports 1000, 2000, then wraps to
        // 0 and 1000; the seek to 500 plus 1000 ms then gives 1500, counted inside the range.
        assertArrayEquals(new long[][]{{1000, 3000}, {2000, 3000}, {0, 3000}, {1000, 3000}, {1500, 3000}},
                ranged.toArray(new long[0][]));
    }

    @Test
    public void filtersCropAndTheViewSizeFollowTheSettings() throws Exception {
        view.setEditorUrl(video.getPath());
        view.startPreview();
        FilterInfo filter = new FilterInfo();
        filter.setType("sepia");
        view.getEditor().setFilter(filter);
        List<ImgTexFilterBase> filters = kit().getImgTexFilterMgt().getFilters();
        assertEquals(1, filters.size());
        // "sepia" yields a special-effects filter with id 4 and "Walden" a stylize filter with id
        // 15; each setFilter leaves a single filter in the chain.
        assertEquals(4, ((ImgBeautySpecialEffectsFilter) filters.get(0)).getEffectId());
        filter.setType("Walden");
        view.getEditor().setFilter(filter);
        assertEquals(15, ((ImgBeautyStylizeFilter) kit().getImgTexFilterMgt().getFilters().get(0)).getEffectId());

        view.getEditor().pausePreview();
        // With the 1:4 setting, the view becomes 1080 by 1440 and the crop scale 0.25; status
        // 20001 is the only status reported, and the paused preview plays again.
        view.setCutView(1, 4);
        assertEquals(1080, view.getLayoutParams().width);
        assertEquals(1440, view.getLayoutParams().height);
        assertEquals(0.25f, view.getEditor().getCropScale(), 0.001f);
        assertEquals(List.of(20001), events.statuses());
        assertTrue(kit().getMediaPlayer().isPlaying());

        touch(MotionEvent.ACTION_DOWN, 500, 1000);
        // A drag of 144 px up, a tenth of the 1440 px height, moves the crop top to 0.1.
        touch(MotionEvent.ACTION_MOVE, 500, 856);
        assertEquals(0.1f, view.getEditor().getPreviewCropRect().top, 0.001f);
        touch(MotionEvent.ACTION_MOVE, 500, 100);
        // A much longer drag stops at 0.25, the crop scale.
        assertEquals(0.25f, view.getEditor().getPreviewCropRect().top, 0.001f);
        touch(MotionEvent.ACTION_UP, 500, 100);

        // Detached, the view has no editor; put back, it takes touches and calls without one.
        FrameLayout parent = (FrameLayout) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        touch(MotionEvent.ACTION_DOWN, 500, 1000);
        touch(MotionEvent.ACTION_UP, 500, 1000);
        view.setCutView(1, 5);
        view.startPreview();
        view.startCompose();
    }

    @Test
    public void composeReportsProgressAndTheComposedFile() throws Exception {
        view.setEditorUrl(video.getPath());
        view.startPreview();
        File temp = new File(FileUtil.getTempVideoDirectory(activity));
        // Names that were present before composing, so the new output file can be picked out.
        Set<String> before = new HashSet<>(List.of(temp.list()));
        view.startCompose();
        // The device reads the composed file's metadata: it is the same video.
        Await.until(() -> {
            for (String name : temp.list()) {
                if (!before.contains(name)) {
                    // The metadata is registered as soon as the new file appears; it supplies the
                    // width, height and duration checked below.
                    describe(new File(temp, name).getPath(), 5000, 1080, 1920);
                    return true;
                }
            }
            return false;
        });
        // Status 20000's bundle holds the composed MediaInfo under EDITOR_INFO_COMPOSE, and a
        // progress report of 10 must have come before it.
        Await.until(() -> events.info(20000) != null);
        assertTrue(events.hasProgress(10));
        MediaInfo composed = (MediaInfo) events.info(20000).getSerializable("EDITOR_INFO_COMPOSE");
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(composed.getUrl()).toPath()));
        assertEquals(1080, composed.getWidth());
        assertEquals(1920, composed.getHeight());
        assertEquals(5000L, (long) composed.getDuration());

        view.startCompose();
        view.stopCompose();
        // Stopping a compose right after starting it ends with an info bundle under status 4.
        Await.until(() -> events.info(4) != null);
    }

    @Test
    public void aKitErrorIsReportedToTheErrorReporterAndTheListener() {
        view.setEditorUrl(video.getPath());
        view.startPreview();
        // With the source file deleted, composing fails: the listener gets error -1, and an error
        // log line carries -230001.
        assertTrue(video.delete());
        view.startCompose();
        Await.until(() -> !events.errors.isEmpty());
        assertEquals(List.of(-1), events.errors);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Scans every captured log; one ERROR entry containing the code is enough.
            reported |= item.type == Log.ERROR && item.msg.contains("-230001");
        }
        assertTrue(reported);
    }
}
