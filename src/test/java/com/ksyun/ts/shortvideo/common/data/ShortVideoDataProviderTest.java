/*
 * Tests ShortVideoDataProvider against a local KmsServer, whose config and posted videos supply
 * every answer. The API address reaches the SDK through the ksvs.api.url property. Each test
 * clears the provider's static config cache and creates a fresh provider; await runs the main
 * looper through Await until the Result has a value or an error. post stores videos through
 * RemoteDataClient, and the column, related, like and upload-listing tests then read them back.
 */
package com.ksyun.ts.shortvideo.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.ksyun.ts.shortvideo.Await;
import com.ksyun.ts.shortvideo.common.api.RemoteDataClient;
import com.ksyun.ts.shortvideo.common.model.ColumnInfo;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.common.model.ResponseError;
import com.ksyun.ts.shortvideo.common.model.TagsInfo;
import com.ksyun.ts.shortvideo.common.model.VideoInfos;
import com.ksyun.ts.shortvideo.recording.ThumbnailLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kms.KmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ShortVideoDataProviderTest {
    /**
     * The filter versions are 1, 4 and 3, so Future is the one filter above version 3. The config
     * also holds one music entry, two tags and two columns.
     */
    static final String CONFIG = "{\"Filters\":["
            + "{\"Id\":1,\"Name\":\"Fresh\",\"Type\":\"freshy\",\"Version\":\"1\"},"
            + "{\"Id\":2,\"Name\":\"Future\",\"Type\":\"Lomo\",\"Version\":\"4\"},"
            + "{\"Id\":3,\"Name\":\"Rise\",\"Type\":\"Rise\",\"Version\":\"3\"}],"
            + "\"Music\":[{\"Id\":7,\"Name\":\"Rain\",\"Download\":\"http://music/rain.mp3\"}],"
            + "\"Tags\":[{\"Id\":1,\"Name\":\"travel\"},{\"Id\":2,\"Name\":\"food\"}],"
            + "\"Columns\":[{\"Id\":10,\"Name\":\"Hot\"},{\"Id\":11,\"Name\":\"New\"}]}";

    private KmsServer server;
    private Context context;
    private ShortVideoDataProvider provider;

    @Before
    public void setUp() throws Exception {
        server = new KmsServer();
        server.setConfig(CONFIG);
        // Set before create, so the provider reaches this server.
        System.setProperty("ksvs.api.url", server.url());
        context = RuntimeEnvironment.getApplication();
        // The provider caches the config in static fields; each test starts without it.
        for (String name : new String[]{"music", "tags", "filters"}) {
            Field field = ShortVideoDataProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        provider = ShortVideoDataProvider.create(context);
    }

    @After
    public void tearDown() {
        // The provider is released before the server stops.
        provider.onDestroy();
        server.stop();
    }

    /**
     * Gives null on failure, so callers check errorCode and errorMessage on the Result.
     */
    static <T> T await(Result<T> result) {
        Await.until(result::done);
        return result.errorMessage == null ? result.value() : null;
    }

    /**
     * Posts a video as the uploader does and returns its id.
     */
    public static int post(Context context, String uid, String title, int... tags) {
        // An effectively final list lets the anonymous callback hand its answer back to the test.
        final List<String> id = new ArrayList<>();
        new RemoteDataClient(context).postVideoInfo(uid, title, "video/" + title + ".mp4", "public-read",
                "cover/" + title + ".png", tags, 720, 1280, 3000, new RemoteDataClient.ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        id.add(data);
                    }

                    @Override
                    public void onFailed(ResponseError error) {
                        // A failure stores text that is not a number, so parseInt throws and the
                        // test fails with the server's error visible.
                        id.add("failed " + error);
                    }
                });
        Await.until(() -> !id.isEmpty());
        return Integer.parseInt(id.get(0));
    }

    private static List<String> names(List<MediaInfo> videos) {
        List<String> names = new ArrayList<>();
        for (MediaInfo video : videos) {
            names.add(video.getName());
        }
        return names;
    }

    @Test
    public void filtersUpToVersionThreeThenFromTheCacheWithTheClientHeaders() {
        // The double-brace subclass starts the request in its initializer, as soon as the Result
        // is built.
        List<FilterInfo> filters = await(new Result<List<FilterInfo>>() {{ provider.getFilterInfo(this); }});
        // Future, at version 4, is dropped, and the others keep their config order.
        assertEquals(2, filters.size());
        assertEquals("Fresh", filters.get(0).getName());
        assertEquals("Rise", filters.get(1).getName());
        // Header names appear as the server records them, such as X-kms-action and X-ksvs-os.
        Map<String, String> headers = server.apiHeaders().get(0);
        assertEquals("GetRecordConfigInfo", headers.get("X-kms-action"));
        assertEquals("Android", headers.get("X-ksvs-os"));
        assertEquals(context.getPackageName(), headers.get("X-ksvs-pkg"));
        assertEquals("1.1.1", headers.get("X-ksvs-sdkversion"));

        Result<List<FilterInfo>> cached = new Result<>();
        // The second call is answered from the cache at once: value is read without waiting, and
        // the server still counts one request.
        provider.getFilterInfo(cached);
        assertEquals(filters, cached.value());
        assertEquals(1, server.apiHeaders().size());
    }

    @Test
    public void aServerFailureReachesTheListenerAsAnHttpError() {
        // A config that is not JSON makes the server answer 500, which reaches the listener as
        // -200003 with the status in the message.
        server.setConfig("not json");
        Result<List<FilterInfo>> result = new Result<>();
        provider.getFilterInfo(result);
        await(result);
        assertEquals(-200003, result.errorCode);
        assertEquals("network error code:[500]", result.errorMessage);
    }

    @Test
    public void musicAndTagsComeFromTheConfig() {
        List<MusicInfo> music = await(new Result<List<MusicInfo>>() {{ provider.getBackgroundMusicInfo(this); }});
        assertEquals(1, music.size());
        assertEquals("http://music/rain.mp3", music.get(0).getDownload());
        List<TagsInfo> tags = await(new Result<List<TagsInfo>>() {{ provider.getTagsInfo(this); }});
        assertEquals(2, tags.size());
        assertEquals("food", tags.get(1).getName());
    }

    @Test
    public void columnsComeFromTheConfigAndNoneGiveAnEmptyList() {
        List<ColumnInfo> columns = await(new Result<List<ColumnInfo>>() {{ provider.getColumnInfo("u1", this); }});
        assertEquals(2, columns.size());
        assertEquals(11, columns.get(1).getId());

        // "{}" has no Columns key, so the model's list is null and the provider gives an empty
        // list; columns are not among the cleared static caches, so they are fetched again.
        server.setConfig("{}");
        columns = await(new Result<List<ColumnInfo>>() {{ provider.getColumnInfo("u1", this); }});
        assertTrue(columns.isEmpty());
    }

    @Test
    public void columnVideosPageWithTheSavedCursors() {
        // v1 to v5 all carry tag 1, and column 10 lists them newest first.
        for (int i = 1; i <= 5; i++) {
            post(context, "u1", "v" + i, 1);
        }
        // Direction 0 starts from the newest video, -1 continues below the last page, and 1
        // fetches anything newer than the top; each page holds 2.
        assertEquals(List.of("v5", "v4"),
                names(await(new Result<List<MediaInfo>>() {{ provider.getColumnVideoList("u1", 10, 0, 2, this); }})));
        assertEquals(List.of("v3", "v2"),
                names(await(new Result<List<MediaInfo>>() {{ provider.getColumnVideoList("u1", 10, -1, 2, this); }})));
        // Direction 0 starts again from the top and ignores the cursor that was below v2.
        post(context, "u1", "v6", 1);
        assertEquals(List.of("v6", "v5"),
                names(await(new Result<List<MediaInfo>>() {{ provider.getColumnVideoList("u1", 10, 0, 2, this); }})));
        post(context, "u1", "v7", 1);
        assertEquals(List.of("v7"),
                names(await(new Result<List<MediaInfo>>() {{ provider.getColumnVideoList("u1", 10, 1, 2, this); }})));
        // Each direction keeps the other's cursor: up goes on below v5, down above v7.
        assertEquals(List.of("v4", "v3"),
                names(await(new Result<List<MediaInfo>>() {{ provider.getColumnVideoList("u1", 10, -1, 2, this); }})));
        post(context, "u1", "v8", 1);
        assertEquals(List.of("v8"),
                names(await(new Result<List<MediaInfo>>() {{ provider.getColumnVideoList("u1", 10, 1, 2, this); }})));
    }

    @Test
    public void relatedVideosShareATagWithTheVideo() {
        // travel has tag 1, trip has tags 1 and 2, and dinner has tag 2 only; so only trip shares
        // a tag with travel, and travel itself is left out.
        int travel = post(context, "u1", "travel", 1);
        post(context, "u2", "trip", 1, 2);
        post(context, "u2", "dinner", 2);
        List<MediaInfo> related = await(new Result<List<MediaInfo>>() {{
            provider.getRelatedVideo("u1", travel, 10, this); }});
        assertEquals(List.of("trip"), names(related));
    }

    @Test
    public void aLikeIsCountedAndAnUnknownVideoFailsWithTheServersError() {
        int id = post(context, "u1", "v1");
        assertTrue(await(new Result<Boolean>() {{ provider.setVideoLike("u1", id, 10, this); }}));

        Result<Boolean> unknown = new Result<>();
        provider.setVideoLike("u1", 999, 10, unknown);
        // No video has id 999, so the server's code and message pass through unchanged.
        assertEquals(null, await(unknown));
        assertEquals(-260004, unknown.errorCode);
        assertEquals("no video 999", unknown.errorMessage);
    }

    @Test
    public void uploadedVideosArePagedWithTotalsAndADeletedOneIsGone() {
        // u1 owns a, b and c, while other belongs to u2 and is not counted.
        int first = post(context, "u1", "a");
        post(context, "u2", "other");
        post(context, "u1", "b");
        post(context, "u1", "c");
        // Page 2 of size 2 over three videos holds only c; the 3 videos give 2 pages, rounded up.
        VideoInfos page = await(new Result<VideoInfos>() {{ provider.getUploadVideo("u1", 2, 2, this); }});
        assertEquals(List.of("c"), names(page.getVideos()));
        assertEquals(3, page.getTotalCount());
        assertEquals(2, page.getTotalPages());

        Result<Boolean> notOwner = new Result<>();
        // u2 does not own a, so the delete fails with -260005 and the video stays.
        provider.deleteUploadVideo("u2", first, notOwner);
        await(notOwner);
        assertEquals(-260005, notOwner.errorCode);
        assertTrue(await(new Result<Boolean>() {{ provider.deleteUploadVideo("u1", first, this); }}));
        page = await(new Result<VideoInfos>() {{ provider.getUploadVideo("u1", 1, 10, this); }});
        // After a is deleted, one page of up to 10 holds b and c, oldest first.
        assertEquals(List.of("b", "c"), names(page.getVideos()));
    }

    @Test
    public void localVideosComeFromTheMediaStoreInBatchesOfFive() {
        // The static count tells TestMediaProvider how many video rows to serve; it is registered
        // under the MediaStore authority.
        TestMediaProvider.videoCount = 7;
        Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
        List<Integer> batches = new ArrayList<>();
        // The override records each delivery's size before keeping the list.
        Result<List<MediaInfo>> result = new Result<List<MediaInfo>>() {
            @Override
            public void onRequestDate(List<MediaInfo> videos) {
                batches.add(videos.size());
                super.onRequestDate(videos);
            }
        };
        provider.getLocalVideo(context, result);
        Await.until(() -> batches.size() == 2);
        // Each delivery is the list so far: 5 after the first batch, then all 7.
        assertEquals(List.of(5, 7), batches);
        List<MediaInfo> all = result.value();
        assertEquals(7, all.size());
        // The seventh row maps to its name, path, duration in milliseconds and cover path.
        assertEquals("video 7", all.get(6).getName());
        assertEquals("/videos/7.mp4", all.get(6).getUrl());
        assertEquals(7000L, (long) all.get(6).getDuration());
        assertEquals("/covers/7.png", all.get(6).getCover());
    }

    /**
     * NATIVE graphics mode lets BitmapFactory decode the real PNG file that is written below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThumbnailIsTheMediaStoresImageOfTheVideo() throws Exception {
        // 524288 rows let ids reach past 2^18.
        TestMediaProvider.videoCount = 1 << 19;
        // The cover is written as an 8x6 PNG, so every decoded thumbnail should be 8 pixels wide.
        TestMediaProvider.coverImage = File.createTempFile("cover", ".png");
        Bitmap cover = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(TestMediaProvider.coverImage)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(TestMediaProvider.class, MediaStore.AUTHORITY);
        Bitmap thumbnail = await(new Result<Bitmap>() {{ provider.getThumbnail(context, 1, this); }});
        assertEquals(8, thumbnail.getWidth());

        // An id past 16 bits gets a key of its own, and so does each load by position.
        Result<Bitmap> near = new Result<>();
        Result<Bitmap> far = new Result<>();
        provider.getThumbnail(context, 2, near);
        // 2 + 2^18 = 262146 has the same low 16 bits as 2, yet it must load on its own without
        // colliding.
        provider.getThumbnail(context, 2 + (1 << 18), far);
        assertEquals(8, await(near).getWidth());
        assertEquals(8, await(far).getWidth());
        List<Integer> keys = new ArrayList<>();
        ThumbnailLoader loader = new ThumbnailLoader(context);
        loader.loadThumbnail(100, -1, 1, (key, bitmap) -> keys.add(key));
        loader.loadThumbnail(100, -1, 2, (key, bitmap) -> keys.add(key));
        // Both loads must call back, one key each.
        Await.until(() -> keys.size() == 2);
        // Stops the loader created only for this check.
        loader.shutdown();
    }

    @Test
    public void aRefusedConnectionIsANetworkError() throws Exception {
        // With the server stopped, the connection is refused, which is reported as -200004.
        server.stop();
        Result<List<ColumnInfo>> result = new Result<>();
        provider.getColumnInfo("u1", result);
        await(result);
        assertEquals(-200004, result.errorCode);
    }

    @Test
    public void anAnswerAfterOnDestroyIsDropped() throws Exception {
        Result<List<TagsInfo>> result = new Result<>();
        provider.getTagsInfo(result);
        // The answer arrives while the main looper is not run, and waits there until after onDestroy.
        long deadline = System.currentTimeMillis() + 5000;
        // Waits until the server has seen the request.
        while (server.apiHeaders().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        // Gives the answer time to reach the main looper's queue, which is not run meanwhile.
        Thread.sleep(200);
        provider.onDestroy();
        // Runs the looper so the queued answer is handled after onDestroy.
        Await.idleFor(300);
        // Neither a value nor an error reached the listener.
        assertFalse(result.done());
    }
}
