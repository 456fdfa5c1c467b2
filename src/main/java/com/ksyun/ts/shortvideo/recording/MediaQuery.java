/*
 * Lists the device's videos from the media store on a background task and hands them to the caller
 * in small batches. For each video row it builds a MediaInfo with path, duration, id and title,
 * and a second query looks up its cover thumbnail. Each batch reaches the main thread through
 * progress updates, which add it to the shared mediaList and pass it to the listener. The task is
 * built in the constructor, so loadMedia starts it and cancelLoad stops it between rows.
 */
package com.ksyun.ts.shortvideo.recording;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ksyun.ts.shortvideo.common.model.MediaInfo;

import java.util.ArrayList;
import java.util.List;

public class MediaQuery {
    private MediaLoadTask loadTask;
    /**
     * Columns read from the thumbnail table; only DATA is used, as the cover path, and VIDEO_ID is
     * the filter key.
     */
    private String[] videoColumns = new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
    private String[] mediaColumns = new String[]{
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.MIME_TYPE
    };

    /**
     * Grows batch by batch on the main thread; getMediaList returns this same list, not a copy.
     */
    private List<MediaInfo> mediaList;
    private MediaLoadListener listener;

    /**
     * 注册加载监听器
     *
     * @param listener 监听器
     */
    public void setListener(MediaLoadListener listener) {
        this.listener = listener;
    }

    /**
     * The single task is created here, and an AsyncTask can run only once, so loadMedia may be
     * called at most once per instance.
     */
    public MediaQuery(Context context) {
        mediaList = new ArrayList<>();
        loadTask = new MediaLoadTask(context);
    }

    /**
     * 按命令加载媒体，command 为 100 时查询视频
     */
    public void loadMedia(int command) {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
    }

    /**
     * 加载任务
     */
    private class MediaLoadTask extends AsyncTask<Integer, ArrayList<MediaInfo>, Void> {

        private final ContentResolver resolver;

        public MediaLoadTask(Context context) {
            resolver = context.getContentResolver();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Any command other than 100 does nothing, and the task ends without publishing
            // anything.
            int command = params[0];
            switch (command) {
                // 视频
                case 100:
                    queryVideos();
                    break;
                default:
                    break;
            }
            return null;
        }

        private void queryVideos() {
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, null, null);
            // Batch example: 12 rows publish lists of 5, 5 and 2, while 10 rows publish 5, 5 and
            // then an empty list from the final publish.
            int totalCount = cursor.getCount();
            MediaInfo mediaInfo = null;
            //一次刷新显示5个
            int updateBase = 5;
            ArrayList<MediaInfo> updateList = new ArrayList<>();
            int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
            for (int i=0; i<totalCount; ++i) {
                // Runs one body per outer step, because mediaInfo becomes non-null after one row;
                // the null check makes it advance the cursor exactly once per video.
                while (mediaInfo == null && cursor.moveToNext()) {
                    // Cancellation is checked before each row; when cancelled, the cursor is
                    // closed and the final remainder batch is never published.
                    if (isCancelled()) {
                        cursor.close();
                        return;
                    }
                    mediaInfo = new MediaInfo();
                    mediaInfo.setUrl(cursor.getString(dataIndex));
                    mediaInfo.setDuration(cursor.getInt(durationIndex));
                    int id = cursor.getInt(idIndex);
                    mediaInfo.setId(id);
                    mediaInfo.setName(cursor.getString(titleIndex));
                    //通过视频ID获取封面
                    Cursor tmpCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoColumns,
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(mediaInfo.getId())}, null);
                    // Only the first matching thumbnail row is used; with no row the cover is left
                    // unset.
                    if (tmpCursor.moveToFirst()) {
                        String coverUrl = tmpCursor.getString(tmpCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                        mediaInfo.setCover(coverUrl);
                    }
                    tmpCursor.close();
                }
                updateList.add(mediaInfo);
                mediaInfo = null;
                // A full batch is published and replaced by a new list rather than cleared,
                // because the published list is still being handed to the main thread.
                if (updateList.size()==updateBase) {
                    publishProgress(updateList);
                    updateList = new ArrayList<>();
                }
            }
            publishProgress(updateList);
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onProgressUpdate(ArrayList<MediaInfo>... mediaItems) {
            // Runs on the main thread, so mediaList and the listener are only touched there; only
            // the first argument is used because queryVideos publishes one list per call.
            if (mediaItems[0] != null) {
                mediaList.addAll(mediaItems[0]);
                if (listener != null) {
                    listener.onMediaLoaded(mediaItems[0]);
                }
            }
            super.onProgressUpdate(mediaItems);
        }
    }

    /**
     * 多媒体加载监听器
     */
    public interface MediaLoadListener {
        /**
         * 当媒体加载完毕时回调到本方法
         *
         * @param list 这次加载的媒体列表
         */
        void onMediaLoaded(List<MediaInfo> list);
    }

    /**
     * 取消加载数据
     */
    public void cancelLoad() {
        if (loadTask != null) {
            // Passing false lets a running query finish its current row; the row loop then sees
            // isCancelled and stops.
            loadTask.cancel(false);
        }
    }

    /**
     * 取得多媒体列表
     *
     * @return the mediaList
     */
    public List<MediaInfo> getMediaList() {
        return mediaList;
    }
}
