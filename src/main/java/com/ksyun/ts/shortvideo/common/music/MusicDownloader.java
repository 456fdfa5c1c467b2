/*
 * Downloads music files one at a time through a FIFO queue whose head is the item in transfer, and
 * manages the local music list through MusicLoader. downloadMusic lazily creates the queue, the
 * FileDownloader and a main-looper Handler, ignores items already queued, and starts a transfer
 * only when the queue was empty. FileDownloader callbacks are posted to the main thread, where the
 * head is reported to the listener and removed, and the next download begins, so the queue drains
 * itself. release cancels the transfer, empties the queue and drops the handler, after which
 * pending posts are discarded.
 */
package com.ksyun.ts.shortvideo.common.music;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.common.util.FileUtil;
import com.ksyun.ts.shortvideo.common.util.KLog;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoDownload;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicDownloader implements IKSVSShortVideoDownload {

    private Context context;
    private MusicLoader musicLoader;
    private FileDownloader downloader;
    private IKSVSShortVideoDownloadListener listener;
    private Handler handler;
    /**
     * Index 0 is the music FileDownloader is fetching, so progress, completion and errors are all
     * attributed to it.
     */
    private List<MusicInfo> musicQueue;

    private MusicDownloader(Context context) {
        this.context = context;
        musicLoader = new MusicLoader(context);
    }

    public static MusicDownloader create(Context context) {
        return new MusicDownloader(context);
    }

    @Override
    public void downloadMusic(final MusicInfo music) {
        if (musicQueue == null) {
            musicQueue = new ArrayList<>();
        }
        if (downloader == null) {
            downloader = new FileDownloader(context);
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Duplicates are detected with List.contains, so MusicInfo equality decides what counts as
        // already queued.
        if (musicQueue.contains(music)) {
            return;
        }
        // An empty queue means no transfer is running, so this item starts at once; otherwise it
        // waits until the head finishes.
        if (musicQueue.size() <= 0) {
            addToQueue(music);
            startNextDownload();
        } else {
            addToQueue(music);
        }
    }

    /**
     * Queue changes go through these synchronized helpers, which also tolerate a queue that has
     * not been created yet.
     */
    private synchronized void addToQueue(MusicInfo music) {
        if (musicQueue != null) {
            musicQueue.add(music);
        }
    }

    private synchronized void removeFromQueue(MusicInfo music) {
        if (musicQueue != null && musicQueue.contains(music)) {
            musicQueue.remove(music);
        }
    }

    /**
     * Only called with index 0, after the head's transfer has ended.
     */
    private synchronized void removeAt(int index) {
        if (musicQueue != null && musicQueue.size() > 0) {
            musicQueue.remove(index);
        }
    }

    private synchronized void clearQueue() {
        if (musicQueue != null) {
            musicQueue.clear();
        }
    }

    /**
     * Returns null for an empty queue, which is how startNextDownload knows the queue has drained.
     */
    private synchronized MusicInfo getQueuedMusic(int index) {
        if (musicQueue.size() <= 0) {
            return null;
        }
        return musicQueue != null ? musicQueue.get(index) : null;
    }

    @Override
    public void removeDownloadMusic(MusicInfo music) {
        // Removing the head cancels its transfer, which reports nothing, and starts the next item.
        boolean downloading = musicQueue != null && musicQueue.indexOf(music) == 0;
        removeFromQueue(music);
        if (downloading) {
            downloader.cancel();
            startNextDownload();
        }
    }

    @Override
    public void getLocalMusic(final IKSVSShortVideoLocalFile<MusicInfo> callback) {
        if (musicLoader != null) {
            // Entries whose file no longer exists on disk are passed to musicLoader.remove and
            // left out of the list given to the callback. For example, three records with one
            // missing file yield a list of two.
            musicLoader.loadMusicList(new Function<List<MusicInfo>, List<MusicInfo>>() {
                @Override
                public List<MusicInfo> apply(List<MusicInfo> music) throws Exception {
                    List<MusicInfo> newList = new ArrayList<>();
                    for (MusicInfo info: music) {
                        if (fileExists(info.getPath())) {
                            newList.add(info);
                        } else {
                            KLog.e(TAG, "本地文件不存在，删除数据库中的数据：" + info.toString());
                            if (musicLoader != null) {
                                musicLoader.remove(info);
                            }
                        }
                    }
                    return newList;
                }
            }, new Consumer<List<MusicInfo>>() {
                @Override
                public void accept(List<MusicInfo> music) throws Exception {
                    if (callback != null) {
                        callback.onLocalFile(music);
                    }
                }
            });
        }
    }

    @Override
    public void deleteLocalMusic(MusicInfo music) {
        // The file and its record are removed on the computation scheduler instead of the calling
        // thread.
        Observable.fromArray(music).observeOn(Schedulers.computation()).subscribe(new Consumer<MusicInfo>() {
            @Override
            public void accept(MusicInfo music) throws Exception {
                // delete file
                deleteFile(music.getPath());
                // delete database record
                musicLoader.remove(music);
            }
        });
    }

    private boolean fileExists(String name) {
        File file = new File(name);
        // A directory at the path counts as missing.
        return file.exists() && file.isFile();
    }

    private void deleteFile(String name) {
        File file = new File(name);
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    @Override
    public void setIKSVSShortVideoDownloadListener(IKSVSShortVideoDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        // Cancelling and nulling the downloader means a later downloadMusic starts with a new
        // FileDownloader.
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
        clearQueue();
        if (handler != null) {
            // Removing all callbacks discards start, progress and completion posts that are still
            // queued, so those listener calls are not delivered.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private void startNextDownload() {
        final MusicInfo music = getQueuedMusic(0);
        if (music == null) {
            return;
        }
        // The start event is posted, so it reaches the listener on the main thread after this
        // method returns.
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadStart(music);
                }
            });
        }
        String filePath = FileUtil.getMusicFilePath(music.getName());
        downloader.setReadTimeout(5000);
        downloader.setConnectTimeout(5000);
        downloader.download(music.getDownload(), filePath, new FileDownloader.DownloadListener() {

            @Override
            public void onComplete(final String path) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MusicInfo downloaded = getQueuedMusic(0);
                          if (listener != null) {
                              // The listener may return a different MusicInfo or null. Only a
                              // non-null result gets the downloaded path and is passed to
                              // musicLoader.download.
                              downloaded = listener.onDownloadComplete(downloaded);
                          }
                          if (musicLoader != null && downloaded != null) {
                              downloaded.setPath(path);
                              musicLoader.download(downloaded);
                          }
                          // drop the finished item and start the next download
                          removeAt(0);
                          startNextDownload();
                        }
                    });
                }
            }

            @Override
            public void onError(final int code, final String msg) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MusicInfo downloading = getQueuedMusic(0);
                            if (listener != null) {
                                listener.onDownloadFailed(downloading, code, msg);
                            }

                            // A failed item is dropped just like a finished one, so one error does
                            // not stall the queue.
                            removeAt(0);
                            startNextDownload();
                        }
                    });
                }
            }

            @Override
            public void onProgress(final float progress, int total) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MusicInfo downloading = getQueuedMusic(0);
                            if (listener != null && downloading != null) {
                                // Progress is divided by 100 before reporting, so a value of 45
                                // reaches the listener as 0.45.
                                listener.onDownloading(downloading, progress / 100.0f);
                            }
                        }
                    });
                }
            }
        });
    }
}
