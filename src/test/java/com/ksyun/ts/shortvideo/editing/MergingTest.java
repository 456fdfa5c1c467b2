/*
 * Exercises the merger from start to finish under Robolectric. Each test writes temporary files,
 * hands their paths or a content URI to start, and waits on the shared Events listener either for
 * the info that carries the result path or for an error code. setUp must mount storage, map the
 * mp4 extension and call onInit before a test starts a merge, and tearDown calls onDestroy after
 * each test. Results are checked byte for byte: merging several files gives their concatenation,
 * and a single mp4 or playlist comes back with its own bytes.
 */
package com.ksyun.ts.shortvideo.editing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.ksyun.ts.shortvideo.Await;
import com.ksyun.ts.shortvideo.Events;
import com.ksyun.ts.shortvideo.common.data.TestMediaProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MergingTest {
    /**
     * Created again for every test in setUp and destroyed in tearDown, so no merge carries over
     * from one test to the next.
     */
    private ShortVideoMerger merger;
    /**
     * Records every status, info, progress value and error the merger reports; the tests read and
     * sometimes clear its lists directly.
     */
    private final Events events = new Events();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's table of file types.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        merger = ShortVideoMerger.create(RuntimeEnvironment.getApplication());
        merger.onInit();
        // The listener is set after onInit, so anything reported during initialisation is not
        // recorded.
        merger.setIKSVSShortVideoListener(events);
    }

    @After
    public void tearDown() {
        merger.onDestroy();
    }

    /**
     * Each call makes its own temporary directory, so equal names never collide. The content is
     * the text repeated 3000 times; for example, "a" becomes a 3000-byte file of UTF-8 'a's.
     */
    private static File file(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("merge").toFile(), name);
        Files.write(file.toPath(), content.repeat(3000).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String completed() {
        // Waits for either the 40002 info or any error. If an error comes first, info(40002) is
        // still null and the next line throws, so the test fails at once instead of hanging.
        Await.until(() -> events.info(40002) != null || !events.errors.isEmpty());
        return events.info(40002).getString("KSVS_LISTENER_BUNDLE_MESSAGE_STRING");
    }

    @Test
    public void threeFilesAreJoinedInOrderWithProgress() throws Exception {
        // The expected output is built alongside the inputs: the bytes of a, b and c in that
        // order, 9000 bytes in all.
        List<String> paths = new ArrayList<>();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (String name : new String[]{"a", "b", "c"}) {
            File file = file(name + ".mp4", name);
            paths.add(file.getPath());
            joined.write(Files.readAllBytes(file.toPath()));
        }
        assertEquals(0, merger.start(paths));
        // A second start while the first merge is still running is refused with -2; after
        // completion, an empty list is refused with -1.
        assertEquals(-2, merger.start(paths));
        String merged = completed();
        assertTrue(events.hasProgress(30));
        assertArrayEquals(joined.toByteArray(), Files.readAllBytes(new File(merged).toPath()));
        assertEquals(-1, merger.start(new ArrayList<>()));
    }

    @Test
    public void stopEndsTheMerge() throws Exception {
        // Stopping right after start must give exactly one 40003 status, and idling 1.5 s must add
        // nothing, so the stopped merge never finishes later.
        merger.start(List.of(file("a.mp4", "a").getPath(), file("b.mp4", "b").getPath()));
        merger.stop();
        assertEquals(List.of(40003), events.statuses());
        Await.idleFor(1500);
        assertEquals(List.of(40003), events.statuses());

        // With no listener the stop is told to no one.
        merger.setIKSVSShortVideoListener(null);
        assertEquals(0, merger.start(List.of(file("c.mp4", "c").getPath(), file("d.mp4", "d").getPath())));
        merger.stop();
    }

    @Test
    public void oneMp4FileByPathOrContentUriIsItsOwnResult() throws Exception {
        String path = file("one.mp4", "x").getPath();
        merger.start(List.of(path));
        // A single mp4 path is reported back unchanged as the result.
        assertEquals(path, completed());

        // Registers a provider holding one video under the MediaStore authority, so the URI ending
        // in /1 resolves to /videos/1.mp4; earlier infos are cleared so completed() cannot read
        // the previous result.
        TestMediaProvider.videoCount = 1;
        Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
        events.infos.clear();
        merger.start(List.of(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"));
        assertEquals("/videos/1.mp4", completed());
    }

    @Test
    public void aPlaylistIsRemuxedAndOtherTypesAreRefused() throws Exception {
        File playlist = file("list.m3u8", "#EXTM3U\n");
        merger.start(List.of(playlist.getPath()));
        String remuxed = completed();
        // The result path ends in newRemux.mp4 and holds exactly the playlist's bytes.
        assertTrue(remuxed.endsWith("/newRemux.mp4"));
        assertArrayEquals(Files.readAllBytes(playlist.toPath()), Files.readAllBytes(new File(remuxed).toPath()));

        // A .txt input produces only the error -1000.
        merger.start(List.of(file("notes.txt", "n").getPath()));
        Await.until(() -> !events.errors.isEmpty());
        assertEquals(List.of(-1000), events.errors);
    }
}
