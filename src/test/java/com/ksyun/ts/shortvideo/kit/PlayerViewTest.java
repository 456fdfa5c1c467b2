/*
 * Tests the player view against a local KmsServer whose URL is put in the ksvs.api.url system
 * property before the view is built. Each test posts a video for user u1, may store its object and
 * register a 3000 ms duration with the metadata shadow, and passes a MediaInfo to
 * setDataSourceForStart. Outcomes come from the shared Events listener: statuses, infos, progress
 * pairs, and error codes with their extra bundles. The main looper is advanced by hand, so
 * playback progress is checked at chosen moments.
 */
package com.ksyun.ts.shortvideo.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ksyun.media.player.KSYTextureView;
import com.ksyun.ts.shortvideo.Await;
import com.ksyun.ts.shortvideo.Events;
import com.ksyun.ts.shortvideo.common.data.ShortVideoDataProviderTest;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;

import java.time.Duration;
import java.util.List;

import kms.KmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    private KmsServer server;
    private Activity activity;
    private KSVSShortVideoPlayerView view;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        server = new KmsServer();
        // Set before the activity and view exist, so every request the view makes sees this
        // server's address.
        System.setProperty("ksvs.api.url", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new KSVSShortVideoPlayerView(activity);
        activity.setContentView(view);
        view.setIKSVSShortVideoListener(events);
    }

    @After
    public void tearDown() {
        // Stops the server after each test; the next test starts a new one.
        server.stop();
    }

    /**
     * A posted video, its object stored when served, as the video list describes it.
     */
    private MediaInfo video(String title, boolean served) {
        // Posting returns the id that the player later uses to fetch the video's info.
        int id = ShortVideoDataProviderTest.post(activity, "u1", title);
        String url = "http://" + server.host() + "/" + KmsServer.BUCKET + "/video/" + title + ".mp4";
        // When served is false, no object and no duration exist at the URL, so opening it fails.
        if (served) {
            server.putObject(KmsServer.BUCKET + "/video/" + title + ".mp4", new byte[1024]);
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        }
        // Only the id and URL are set; the fetched info (50004) must report the same URL.
        MediaInfo info = new MediaInfo();
        info.setId(id);
        info.setUrl(url);
        return info;
    }

    private KSYTextureView player() {
        // Relies on the player being the view's first child; the cast fails if another view is
        // added in front.
        return (KSYTextureView) view.getChildAt(0);
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aVideoIsFetchedPlayedWithProgressAndCompleted() {
        MediaInfo info = video("clip", true);
        view.setDataSourceForStart("u1", info);
        // Waits for both info 3 and info 50004; the bundle of 50004 carries the fetched MediaInfo
        // under PLAYER_GET_MEDIA_INFO.
        Await.until(() -> events.info(3) != null && events.info(50004) != null);
        MediaInfo fetched = (MediaInfo) events.info(50004).getSerializable("PLAYER_GET_MEDIA_INFO");
        assertEquals(info.getUrl(), fetched.getUrl());
        // Status 50003 must be reported before status 3.
        assertTrue(events.statuses().indexOf(50003) < events.statuses().indexOf(3));
        // The 3000 comes from the duration metadata that video() registered for the URL.
        assertEquals(3000, view.getDuration());

        // After 1.5 s of looper time, progress 51 has been seen; after 3.5 s, the last progress
        // pair is (51, 3000), its second value matching the duration.
        idleFor(1500);
        assertTrue(events.hasProgress(51));
        idleFor(2000);
        assertEquals(List.of(51, 3000), List.of(events.progress.get(events.progress.size() - 1)[0],
                events.progress.get(events.progress.size() - 1)[1]));
        assertTrue(events.statuses().contains(50002));
    }

    @Test
    public void aMissingInfoOrAFailedFetchIsAnError() {
        // A null info is refused with -220001 alone.
        view.setDataSourceForStart("u1", null);
        Await.until(() -> !events.errors.isEmpty());
        assertEquals(List.of(-220001), events.errors);

        // Id 999 was never posted, so the fetch fails with -220003, and the error's extras carry
        // status -260004.
        MediaInfo unknown = new MediaInfo();
        unknown.setId(999);
        view.setDataSourceForStart("u1", unknown);
        Await.until(() -> events.errors.size() == 2);
        assertEquals(-220003, events.errors.get(1).intValue());
        assertEquals(-260004, events.errorExtras.get(1).getInt("KSVS_LISTENER_BUNDLE_STATUS_INT"));
    }

    @Test
    public void aUrlThatCannotBeOpenedIsRetriedOnceThenReported() {
        // Reports an active, connected and validated Wi-Fi network, so the failure to open the URL
        // cannot be put down to a missing network.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        view.setDataSourceForStart("u1", video("gone", false));
        Await.until(() -> !events.errors.isEmpty());
        assertEquals(List.of(-1004), events.errors);
        // Exactly one 50005 status must come before the single -1004 error.
        assertEquals(1, events.statuses().stream().filter(s -> s == 50005).count());
    }

    @Test
    public void seekPauseAndResumeActOnThePlayer() {
        view.setDataSourceForStart("u1", video("clip", true));
        Await.until(() -> events.info(3) != null);
        // A seek to 5000, past the 3000 ms duration, leaves the position under 1000; a seek to
        // 2000 lands exactly there.
        view.seekTo(5000, true);
        assertTrue(player().getCurrentPosition() < 1000);
        view.seekTo(2000, true);
        assertEquals(2000, player().getCurrentPosition());

        // onPause and onResume together bring playback back, but after an explicit pause() the
        // pair leaves the player paused until start().
        view.onPause();
        assertFalse(player().isPlaying());
        view.onResume();
        assertTrue(player().isPlaying());

        view.pause();
        view.onPause();
        view.onResume();
        assertFalse(player().isPlaying());
        view.start();
        assertTrue(player().isPlaying());
    }
}
