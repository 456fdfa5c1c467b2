/*
 * Records two segments of about one second each, composes them, uploads the result and lists the
 * user's uploads, with each step driven by the status int that arrives in onInfo. onCreate makes
 * this class the listener of both the record view and the uploader, and fires two config reads
 * whose answers are only printed. Recording starts when the first permission result is granted.
 * Each start status schedules a stop 1 s later on the main handler, and each stop status either
 * starts another segment or, after two, composes. The compose status hands the file to the
 * uploader, and the upload-complete status fetches the listing, which sets done.
 */
package com.ksyun.ts.shortvideo.example;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ksyun.ts.shortvideo.common.data.ShortVideoDataProvider;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.common.model.VideoInfos;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoData;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoListener;
import com.ksyun.ts.shortvideo.kit.KSVSShortVideoRecordView;
import com.ksyun.ts.shortvideo.upload.ShortVideoUploader;

import java.util.List;

/**
 * The app's part: lists filters and music, records two segments with the record view, composes
 * them and uploads the composed video with a cover, printing each result it gets.
 */
public class ExampleActivity extends Activity implements IKSVSShortVideoListener {
    /**
     * The upload and the later listing both use this id, so the listing can find the video just
     * sent.
     */
    private static final String UID = "example-user";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private KSVSShortVideoRecordView recordView;
    private ShortVideoDataProvider data;
    private ShortVideoUploader uploader;
    /**
     * Counts the segment starts; the stop that arrives while it is 2 triggers compose.
     */
    private int segments;
    /**
     * Set after the listing prints or on any error, and never reset; isDone reports it.
     */
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordView = new KSVSShortVideoRecordView(this);
        setContentView(recordView);
        recordView.setIKSVSShortVideoListener(this);
        uploader = ShortVideoUploader.create(this);
        uploader.setIKSVSShortVideoListener(this);

        data = ShortVideoDataProvider.create(this);
        // Neither config read affects the recording flow; each only prints, or prints its failure
        // through Printer.
        data.getFilterInfo(new Printer<List<FilterInfo>>("filters") {
            @Override
            public void onRequestDate(List<FilterInfo> filters) {
                for (FilterInfo filter : filters) {
                    print("filter: " + filter.getName() + " (" + filter.getType() + ", version " + filter.getVersion() + ")");
                }
            }
        });
        data.getBackgroundMusicInfo(new Printer<List<MusicInfo>>("music") {
            @Override
            public void onRequestDate(List<MusicInfo> music) {
                for (MusicInfo info : music) {
                    print("music: " + info.getName() + " " + info.getDownload());
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The view gets the result first; only the first grant entry decides whether recording
        // starts here.
        recordView.onRequestPermissionsResult(requestCode, grantResults);
        // An empty result array leaves recording stopped, and the flow never begins.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recordView.start();
        }
    }

    @Override
    public void onInfo(String type, Bundle extra) {
        // A bundle without the status key reads as 0 and falls to default.
        int status = extra.getInt(KSVS_LISTENER_BUNDLE_STATUS_INT);
        switch (status) {
            case 10000:
                // The pre-increment makes the first segment print as 1.
                print("recording segment " + (++segments));
                // The stop runs 1000 ms later on the main looper, and its completion arrives as
                // status 10001.
                handler.postDelayed(recordView::stop, 1000);
                break;
            case 10001:
                // After the first stop segments is 1, so recording starts again; after the second
                // stop it is 2, so the segments are composed.
                if (segments < 2) {
                    recordView.start();
                } else {
                    recordView.compose();
                }
                break;
            case 10002: {
                // This bundle key holds the composed file's path, which becomes the upload's URL.
                String path = extra.getString("record_info_record_video_path");
                print("composed file: " + path + " (" + new java.io.File(path).length() + " bytes, "
                        + recordView.getVideoRecording().getRecordedFilesCount() + " segments)");
                MediaInfo video = new MediaInfo();
                video.setName("my first clip");
                video.setUrl(path);
                // The cover is a blank 90x160 bitmap, and the tag array holds the single tag 1.
                uploader.uploadVideo(UID, video, Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888), new int[]{1});
                break;
            }
            case 30000:
                print("upload: complete");
                // Asks for page 1 with up to 10 videos for the same UID that uploaded.
                data.getUploadVideo(UID, 1, 10, new Printer<VideoInfos>("uploaded videos") {
                    @Override
                    public void onRequestDate(VideoInfos videos) {
                        for (MediaInfo video : videos.getVideos()) {
                            print("uploaded video " + video.getId() + ": " + video.getName() + " at " + video.getUrl()
                                    + ", cover " + video.getCover());
                        }
                        // done is set only once the listing has printed, so the host keeps waiting
                        // until then.
                        done = true;
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(String type, int what, Bundle extra) {
        // Any error ends the run, so isDone turns true even when nothing was uploaded.
        print("error " + what + ": " + extra.getString(KSVS_LISTENER_BUNDLE_MESSAGE));
        done = true;
    }

    @Override
    public void onProgress(String type, int what, int extra) {
        // Of the progress kind 30, only the report at 100 is printed.
        if (what == 30 && extra == 100) {
            print("upload: video sent");
        }
    }

    public boolean isDone() {
        return done;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Subclasses supply onRequestDate; a failure prints under the label given, and done is left
     * unchanged.
     */
    private abstract static class Printer<T> implements IKSVSShortVideoData.IKSVSShortVideoRequestListener<T> {
        private final String what;

        Printer(String what) {
            this.what = what;
        }

        @Override
        public void onRequestFailed(int errorCode, String errorMsg) {
            print(what + " failed: " + errorCode + " " + errorMsg);
        }
    }
}
