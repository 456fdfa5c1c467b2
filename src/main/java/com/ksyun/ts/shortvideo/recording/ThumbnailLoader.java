package com.ksyun.ts.shortvideo.recording;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {

    private ContentResolver resolver;
    private Executor executor;
    /**
     * new Handler() binds to the constructing thread's looper. The loader must be built on a
     * looper thread, and callbacks run there.
     */
    private Handler mainHandler = new Handler();

    /**
     * Holds one callback per key. A second request for the same media replaces the first, so only
     * the latest callback gets the bitmap. Pool threads and the looper thread both change it.
     */
    private Map<Integer, ThumbnailCallback> callbacks = Collections.synchronizedMap(new HashMap<Integer, ThumbnailCallback>());

    public interface ThumbnailCallback {
        void onThumbnailLoaded(int key, Bitmap bitmap);
    }

    public ThumbnailLoader(Context context) {
        executor = Executors.newFixedThreadPool(2);
        resolver = context.getContentResolver();
    }

    public void loadThumbnail(int mediaType, int id, int position, ThumbnailCallback callback) {
        // An id of -1 loads by position, so the position keys the request.
        final int key = makeKey(mediaType, id == -1 ? position : id);
        ThumbnailTask task = new ThumbnailTask(mediaType, id, position);
        // The callback is registered before the task is queued, so a fast task always finds it.
        callbacks.put(key, callback);
        executor.execute(task);
    }

    private class ThumbnailTask implements Runnable {

        private int mediaType;
        private int mediaId;
        private int position;

        public ThumbnailTask(int mediaType, int mediaId, int position) {
            this.mediaType = mediaType;
            this.mediaId = mediaId;
            this.position = position;
        }

        @Override
        public void run() {
            final Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // 100 为视频，mediaId 为 -1 时改用 position
            if (mediaType == 100) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId== -1 ? position : mediaId, MediaStore.Video.Thumbnails.MICRO_KIND, options);
            } else {//image
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId== -1 ? position : mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
            }
            final int key = makeKey(mediaType, mediaId == -1 ? position : mediaId);
            // When decoding fails the callback is removed without being called.
            if (bitmap == null) {
                if (callbacks.containsKey(key)) {
                    callbacks.remove(key);
                }
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callbacks.containsKey(key)) {
                        ThumbnailCallback callback = callbacks.remove(key);
                        if (callback != null) {
                            callback.onThumbnailLoaded(key, bitmap);
                        }
                    }
                }
            });
        }
    }

    /**
     * The media type is shifted above bit 16 and XORed with id. Example: makeKey(100, 5) =
     * 6553600 ^ 5 = 6553605. For one media type every id gives its own key.
     */
    public static int makeKey(int mediaType, int id) {
        return (mediaType << 16) ^ id;
    }

    /**
     * Queued tasks still finish, but loadThumbnail fails afterwards because the executor rejects
     * new tasks.
     */
    public void shutdown() {
        ((ExecutorService) executor).shutdown();
    }
}
