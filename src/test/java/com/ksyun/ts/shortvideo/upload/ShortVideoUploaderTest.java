/*
 * Tests ShortVideoUploader against a local KmsServer whose URL goes into ksvs.api.url before the
 * uploader is created. setUp mounts storage, registers the Events listener and writes a 60000-byte
 * temporary mp4 ("frame " is 6 bytes, times 10000). Tests check saving to the camera directory,
 * probing info and thumbnails through the metadata shadow, uploading videos and other files to
 * storage, and what is reported after stopUpload or release. Results come from Events, from the
 * Info listener, and from the objects the server holds.
 */
package com.ksyun.ts.shortvideo.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.ksyun.ts.shortvideo.Await;
import com.ksyun.ts.shortvideo.Events;
import com.ksyun.ts.shortvideo.common.data.ShortVideoDataProvider;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.VideoInfos;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoData;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoUpload;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ShortVideoUploaderTest {
    private KmsServer server;
    private Context context;
    private ShortVideoUploader uploader;
    private final Events events = new Events();
    private File video;
    /**
     * Set by the test that releases the uploader itself, so that tearDown does not release it a
     * second time.
     */
    private boolean released;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new KmsServer();
        System.setProperty("ksvs.api.url", server.url());
        context = RuntimeEnvironment.getApplication();
        uploader = ShortVideoUploader.create(context);
        uploader.setIKSVSShortVideoListener(events);
        video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), "frame ".repeat(10000).getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        if (!released) {
            // The server is stopped after the uploader is released.
            uploader.release();
        }
        server.stop();
    }

    /**
     * Reads the uploader's answers about a video: its info, or its thumbnail.
     */
    static class Info implements IKSVSShortVideoUpload.IKSVSShortVideoInfoListener {
        /**
         * Every thumbnail bitmap is collected, so a count above one would show a duplicate answer.
         */
        final List<Bitmap> thumbnails = new ArrayList<>();
        /**
         * Stays null until the first onVideoInfo call, which the tests poll for; each later call
         * replaces it.
         */
        long[] info;

        @Override
        public void onVideoThumbnail(Bitmap bitmap) {
            thumbnails.add(bitmap);
        }

        @Override
        public void onVideoInfo(long duration, int width, int height, int size) {
            // Stored in the order duration, width, height, size, which matches the array the probe
            // test compares against.
            info = new long[]{duration, width, height, size};
        }
    }

    private MediaInfo media() {
        MediaInfo media = new MediaInfo();
        media.setName("holiday");
        // The URL is the local temporary file's path, which the upload reads from.
        media.setUrl(video.getPath());
        media.setWidth(720);
        media.setHeight(1280);
        // The fractional duration is posted as 4200, as the upload test checks.
        media.setDuration(4200.7);
        return media;
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole body; try-with-resources closes the stream even when the read fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void saveLocalCopiesIntoTheCameraDirectory() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The DCIM/Camera directory is created first; saveLocal then writes <dir>/mine.mp4 and
        // reports status 30001 with the absolute path as its message.
        camera.mkdirs();
        uploader.saveLocal(video.getPath(), "mine");
        Await.until(() -> events.count() > 0);
        File saved = new File(camera, "mine.mp4");
        assertEquals(30001, events.statuses().get(0).intValue());
        assertEquals(saved.getAbsolutePath(), events.infos.get(0).getString("KSVS_LISTENER_BUNDLE_MESSAGE_STRING"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(saved.toPath()));

        // A source that does not exist gives UPLOAD_ERROR_SAVE_LOCAL as the first error.
        uploader.saveLocal("/no/such/video.mp4", "other");
        Await.until(() -> !events.errors.isEmpty());
        assertEquals(IKSVSShortVideoUpload.UPLOAD_ERROR_SAVE_LOCAL, events.errors.get(0).intValue());
    }

    @Test
    public void videoInfoIsWhatTheProbeReads() {
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        // The bitrate registered here, 800000, is the value that arrives in the size argument of
        // onVideoInfo.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        Info info = new Info();
        uploader.getVideoInfo(video.getPath(), info);
        Await.until(() -> info.info != null);
        assertArrayEquals(new long[]{4200, 720, 1280, 800000}, info.info);
    }

    @Test
    public void quickThumbnailRequestsGiveOneThumbnail() {
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The frames are keyed in microseconds, so 1000_000 and 1100_000 match the requests at
        // 1000 and 1100 ms.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000_000, frame);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1100_000, frame);
        Info info = new Info();
        uploader.getVideoThumbnail(video.getPath(), 1000, info);
        uploader.getVideoThumbnail(video.getPath(), 1100, info);
        Await.until(() -> !info.thumbnails.isEmpty());
        // Waiting 400 ms after the first thumbnail shows that the two quick requests produced only
        // one answer.
        Await.idleFor(400);
        assertEquals(1, info.thumbnails.size());
        assertTrue(frame.sameAs(info.thumbnails.get(0)));
    }

    @Test
    public void uploadVideoStoresVideoAndCoverAndPostsTheVideo() throws Exception {
        uploader.uploadVideo("u1", media(), Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888), new int[]{3});
        // Waits for the finished info or any error, and then requires that no error came.
        Await.until(() -> events.count() > 0 && (events.info(30000) != null || !events.errors.isEmpty()));
        assertTrue(events.errors.isEmpty());
        assertTrue(events.hasProgress(IKSVSShortVideoUpload.UPLOAD_PROGRESS_VIDEO));
        // The video and cover are stored as video1.mp4 and cover1.png under ksvs/video/u1 and
        // ksvs/cover/u1.
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.getObject("ksvs/video/u1/video1.mp4"));
        assertNotNull(server.getObject("ksvs/cover/u1/cover1.png"));

        List<VideoInfos> listed = new ArrayList<>();
        // Lists u1's uploaded videos through the data provider and collects the answer for the
        // checks below.
        ShortVideoDataProvider.create(context).getUploadVideo("u1", 1, 10,
                new IKSVSShortVideoData.IKSVSShortVideoRequestListener<VideoInfos>() {
                    @Override
                    public void onRequestDate(VideoInfos data) {
                        listed.add(data);
                    }

                    @Override
                    public void onRequestFailed(int code, String message) {
                    }
                });
        Await.until(() -> !listed.isEmpty());
        MediaInfo posted = listed.get(0).getVideos().get(0);
        assertEquals("holiday", posted.getName());
        assertEquals(1280, posted.getHeight());
        assertEquals(4200L, (long) posted.getDuration());
        // The posted URL serves back exactly the uploaded bytes.
        assertArrayEquals(Files.readAllBytes(video.toPath()), get(posted.getUrl()));
    }

    @Test
    public void storageRefusingTheSignatureIsAnUploadError() {
        // With a different storage secret the server refuses the upload's signature, so the upload
        // ends with -210001 and never reports info 30000.
        server.setStorageSecret("another");
        uploader.uploadVideo("u1", media(), Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888), new int[]{3});
        Await.until(() -> !events.errors.isEmpty());
        assertEquals(-210001, events.errors.get(0).intValue());
        assertEquals(null, events.info(30000));
    }

    @Test
    public void stopUploadDropsTheLaterResults() {
        uploader.uploadVideo("u1", media(), Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888), new int[]{3});
        // Stopping right after the call drops the later results: within 1 s no finished info
        // arrives and no cover object is stored.
        uploader.stopUpload();
        Await.idleFor(1000);
        assertEquals(null, events.info(30000));
        assertEquals(null, server.getObject("ksvs/cover/u1/cover1.png"));
    }

    @Test
    public void otherFilesAreServedAtTheDomainUrl() throws Exception {
        File notes = File.createTempFile("notes", ".txt");
        Files.write(notes.toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
        uploader.uploadOtherFile(notes.getPath(), "u1");
        Await.until(() -> events.info(30000) != null || !events.errors.isEmpty());
        String url = events.info(30000).getString(IKSVSShortVideoUpload.UPLOAD_INFO_FILE_PATH);
        // The stored name ends in .plain rather than the file's .txt, and the URL is built on the
        // server's host.
        assertEquals("http://" + server.host() + "/ksvs/custom/u1/file1.plain", url);
        assertArrayEquals(Files.readAllBytes(notes.toPath()), get(url));

        // A file that does not exist gives -210003, which is the first error in this test.
        uploader.uploadOtherFile("/no/such/file.txt", "u1");
        Await.until(() -> !events.errors.isEmpty());
        assertEquals(-210003, events.errors.get(0).intValue());

        // Each upload whose config request fails is told so.
        server.stop();
        for (int failures = 2; failures <= 3; failures++) {
            uploader.uploadOtherFile(notes.getPath(), "u1");
            int expected = failures;
            Await.until(() -> events.errors.size() == expected);
            assertEquals(-200004, events.errors.get(expected - 1).intValue());
        }
    }

    @Test
    public void nothingIsReportedAfterRelease() {
        uploader.uploadOtherFile(video.getPath(), "u1");
        // After release, an upload already under way, a probe, stopUpload and a second release
        // must report nothing within 1 s.
        uploader.release();
        released = true;
        uploader.getVideoInfo(video.getPath(), new Info());
        uploader.stopUpload();
        uploader.release();
        Await.idleFor(1000);
        assertEquals(0, events.count());
    }
}
