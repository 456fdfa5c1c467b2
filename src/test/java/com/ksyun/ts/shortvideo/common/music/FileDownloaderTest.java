/*
 * Tests FileDownloader against a KmsServer that is started before each test and stopped after it,
 * recording every listener callback as a string in events. A download returns before its result
 * arrives, so each check waits with Await until an event appears. The tests cover the naming rule
 * of buildFileName, the temp file beside the target that must be gone after success, and the error
 * code and message for a failed rename and for a non-200 answer.
 */
package com.ksyun.ts.shortvideo.common.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ksyun.ts.shortvideo.Await;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import kms.KmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private KmsServer server;
    private final List<String> events = new ArrayList<>();
    /**
     * Progress is ignored. Completion records whether a file already exists at the reported path,
     * so a completion reported before the file is in place shows up as a different event.
     */
    private final FileDownloader.DownloadListener listener = new FileDownloader.DownloadListener() {
        @Override
        public void onProgress(float percent, int total) {
        }

        @Override
        public void onComplete(String savePath) {
            events.add(new File(savePath).isFile() ? "complete" : "complete before the file");
        }

        @Override
        public void onError(int errorCode, String msg) {
            events.add("error " + errorCode + " " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new KmsServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Formats the digest as 32 hex digits, padded with leading zeros that BigInteger alone
        // would drop.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void fileNameIsTheUrlsMd5WithAnExtensionOfAtMostFourCharacters() throws Exception {
        assertEquals(md5("http://h/a/song.mp3") + ".mp3", FileDownloader.buildFileName("http://h/a/song.mp3"));
        assertEquals(md5("http://h/a.jpeg") + ".jpeg", FileDownloader.buildFileName("http://h/a.jpeg"));
        // A five-character extension, here "mpeg4", is left off the name.
        assertEquals(md5("http://h/a.mpeg4"), FileDownloader.buildFileName("http://h/a.mpeg4"));
        // When the URL's only dot lies in the host, no extension is appended.
        assertEquals(md5("http://h.com/song"), FileDownloader.buildFileName("http://h.com/song"));
    }

    @Test
    public void theTempFileBecomesTheTargetOnlyOnSuccess() throws Exception {
        // 4000 bytes of repeated text, so the byte comparison checks a real body.
        byte[] data = "tune".repeat(1000).getBytes(StandardCharsets.UTF_8);
        server.putObject("m/tune.mp3", data);
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tune.mp3");
        new FileDownloader(RuntimeEnvironment.getApplication()).download(server.url() + "m/tune.mp3",
                target.getPath(), listener);
        Await.until(() -> !events.isEmpty());
        assertEquals(List.of("complete"), events);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target.getPath() + ".tmp").exists());

        // A target that can't be replaced, here a folder with a file in it, is an error.
        events.clear();
        File folder = new File(target.getParent(), "taken");
        // mkdirs must succeed to create a non-empty folder at the target path, which makes the
        // final rename fail.
        assertTrue(new File(folder, "inside").mkdirs());
        new FileDownloader(RuntimeEnvironment.getApplication()).download(server.url() + "m/tune.mp3",
                folder.getPath(), listener);
        Await.until(() -> !events.isEmpty());
        // The event itself is the assert message, so a mismatch shows what arrived instead.
        assertTrue(events.get(0), events.get(0).startsWith("error 1 Can not rename"));
    }

    @Test
    public void aNon200AnswerIsAnErrorAndWritesNothing() {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp3");
        new FileDownloader(RuntimeEnvironment.getApplication()).download(server.url() + "m/missing.mp3",
                target.getPath(), listener);
        Await.until(() -> !events.isEmpty());
        // The server holds no object at m/missing.mp3, so it answers 404; afterwards neither the
        // target nor its .tmp file may exist.
        assertTrue(events.get(0), events.get(0).startsWith("error 1 Server returned HTTP 404"));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".tmp").exists());
    }
}
