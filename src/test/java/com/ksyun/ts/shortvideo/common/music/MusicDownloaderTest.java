/*
 * Tests MusicDownloader's queue, cancellation and local music list against a KmsServer, with
 * external storage mounted so finished files land under KSVS_short_video/music. setUp registers a
 * listener that appends start, complete and failed events, plus one downloading event per run of
 * progress calls. tearDown releases the downloader before stopping the server. Songs come from
 * music(), which serves the file only when asked, so an unserved song fails. Downloads and
 * local-list answers arrive asynchronously, so the checks poll with Await, and localMusic asks
 * again until the list reaches the expected size.
 */
package com.ksyun.ts.shortvideo.common.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ksyun.ts.shortvideo.Await;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoDownload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kms.KmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicDownloaderTest {
    private KmsServer server;
    private MusicDownloader downloader;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // musicFile expects downloads under the external storage directory, so storage is reported
        // as mounted before the downloader is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new KmsServer();
        downloader = MusicDownloader.create(RuntimeEnvironment.getApplication());
        downloader.setIKSVSShortVideoDownloadListener(
                new IKSVSShortVideoDownload.IKSVSShortVideoDownloadListener<MusicInfo>() {
                    @Override
                    public void onDownloadStart(MusicInfo music) {
                        events.add("start " + music.getName());
                    }

                    @Override
                    public void onDownloading(MusicInfo music, float progress) {
                        assertTrue(progress >= 0 && progress <= 1);
                        // Records only the first of a run of progress calls, so the expected
                        // events don't depend on how many chunks arrive. Reading the last event
                        // assumes a start event was already recorded.
                        if (!events.get(events.size() - 1).startsWith("downloading")) {
                            events.add("downloading " + music.getName());
                        }
                    }

                    @Override
                    public MusicInfo onDownloadComplete(MusicInfo music) {
                        events.add("complete " + music.getName());
                        return music;
                    }

                    @Override
                    public void onDownloadFailed(MusicInfo music, int code, String message) {
                        events.add("failed " + music.getName());
                    }
                });
    }

    @After
    public void tearDown() {
        downloader.release();
        server.stop();
    }

    private MusicInfo music(int id, String name, boolean served) {
        // 2000 copies of a phrase that includes the name, so each song's bytes differ.
        byte[] data = ("music " + name + " ").repeat(2000).getBytes(StandardCharsets.UTF_8);
        if (served) {
            server.putObject("music/" + name + ".mp3", data);
        }
        MusicInfo music = new MusicInfo();
        music.setId(id);
        music.setName(name);
        // The URL always points at music/<name>.mp3, even when nothing is served there.
        music.setDownload(server.url() + "music/" + name + ".mp3");
        return music;
    }

    private static File musicFile(String name) {
        // Where a finished download is expected on disk, named after the song.
        return new File(Environment.getExternalStorageDirectory(), "KSVS_short_video/music/" + name + ".mp3");
    }

    private List<MusicInfo> localMusic(int count) {
        List<List<MusicInfo>> found = new ArrayList<>();
        // Each round clears found, asks for the list, waits for the callback and compares the size
        // of the first list delivered; rounds repeat until that size equals count.
        Await.until(() -> {
            found.clear();
            downloader.getLocalMusic(found::add);
            Await.until(() -> !found.isEmpty());
            return found.get(0).size() == count;
        });
        return found.get(0);
    }

    @Test
    public void downloadsRunOneAtATimeInOrderAndAFailureDoesNotStopTheQueue() throws Exception {
        MusicInfo rain = music(1, "rain", true);
        MusicInfo gone = music(2, "gone", false);
        MusicInfo sea = music(3, "sea", true);
        downloader.downloadMusic(rain);
        downloader.downloadMusic(gone);
        downloader.downloadMusic(sea);
        // A second request with the same id 3 adds no second start or complete for sea, as the
        // expected list shows.
        downloader.downloadMusic(music(3, "sea", true));
        Await.until(() -> events.contains("complete sea"));
        // The unserved song fails with no downloading event, and sea starts only after that
        // failure.
        assertEquals(List.of("start rain", "downloading rain", "complete rain", "start gone", "failed gone",
                "start sea", "downloading sea", "complete sea"), events);
        assertArrayEquals(server.getObject("music/rain.mp3"), Files.readAllBytes(musicFile("rain").toPath()));
        assertArrayEquals(server.getObject("music/sea.mp3"), Files.readAllBytes(musicFile("sea").toPath()));
        assertFalse(musicFile("gone").exists());
    }

    @Test
    public void aRemovedRequestNeverStarts() throws Exception {
        MusicInfo first = music(1, "first", true);
        MusicInfo second = music(2, "second", true);
        MusicInfo third = music(3, "third", true);
        downloader.downloadMusic(first);
        downloader.downloadMusic(second);
        downloader.downloadMusic(third);
        // Removed while it is still waiting in the queue.
        downloader.removeDownloadMusic(second);
        Await.until(() -> events.contains("complete third"));
        assertFalse(events.contains("start second"));
        assertFalse(musicFile("second").exists());

        // Removing the one that is downloading stops it, and the next one is downloaded.
        MusicInfo fourth = music(4, "fourth", true);
        downloader.downloadMusic(fourth);
        downloader.downloadMusic(music(5, "fifth", true));
        // After third completes, fourth is the first queued song, so it is the one in progress
        // when removed.
        downloader.removeDownloadMusic(fourth);
        Await.until(() -> events.contains("complete fifth"));
        assertFalse(events.contains("complete fourth"));
        assertFalse(musicFile("fourth").exists());
        assertArrayEquals(server.getObject("music/fifth.mp3"), Files.readAllBytes(musicFile("fifth").toPath()));
    }

    @Test
    public void localMusicListsTheDownloadsAndForgetsOnesWhoseFileIsGone() throws Exception {
        downloader.downloadMusic(music(1, "kept", true));
        downloader.downloadMusic(music(2, "lost", true));
        downloader.downloadMusic(music(3, "deleted", true));
        Await.until(() -> events.contains("complete deleted"));
        assertEquals(3, localMusic(3).size());

        // Deleting the file directly, not through the downloader, leaves its stored entry to be
        // found missing on the next listing.
        assertTrue(musicFile("lost").delete());
        List<MusicInfo> local = localMusic(2);
        // Entries keep download order, and the path is the file's absolute path.
        assertEquals(musicFile("kept").getAbsolutePath(), local.get(0).getPath());
        assertEquals("deleted", local.get(1).getName());

        // Removes both the entry and its file.
        downloader.deleteLocalMusic(local.get(1));
        assertEquals("kept", localMusic(1).get(0).getName());
        assertFalse(musicFile("deleted").exists());

        // The row of the lost file was deleted too: with the file back it stays unlisted.
        Files.write(musicFile("lost").toPath(), new byte[]{1});
        assertEquals("kept", localMusic(1).get(0).getName());
    }

    @Test
    public void releaseCancelsTheRunningDownloadWithNoEventAfter() {
        downloader.downloadMusic(music(1, "big", true));
        downloader.release();
        // Waits half a second expecting nothing, then checks that no start or other event arrived
        // and no file was written.
        Await.idleFor(500);
        assertTrue(events.isEmpty());
        assertFalse(musicFile("big").exists());
    }
}
