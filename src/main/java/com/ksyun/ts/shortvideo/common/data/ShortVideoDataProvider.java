/*
 * Implements the short-video data interface by sending each request to one of three places: a
 * lazily created RemoteDataClient, the device media store through MediaQuery, or a
 * ThumbnailLoader. Every outcome is reported through the caller's listener. Filters, music and
 * tags come from one record-config fetch and are kept in static lists shared by all instances, so
 * whichever of the three getters fetches first also fills the cache for the other two. Column
 * video paging keeps the last response as a cursor for the next request. onDestroy cancels and
 * drops the loaders and the remote client, and later calls recreate the remote client and
 * thumbnail loader on demand.
 */
package com.ksyun.ts.shortvideo.common.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ksyun.ts.shortvideo.common.api.RemoteDataClient;
import com.ksyun.ts.shortvideo.common.model.ColumnInfo;
import com.ksyun.ts.shortvideo.common.model.Columns;
import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.model.GlobalConfig;
import com.ksyun.ts.shortvideo.common.model.MediaInfo;
import com.ksyun.ts.shortvideo.common.model.MusicInfo;
import com.ksyun.ts.shortvideo.common.model.ResponseError;
import com.ksyun.ts.shortvideo.common.model.TagsInfo;
import com.ksyun.ts.shortvideo.common.model.VideoInfos;
import com.ksyun.ts.shortvideo.common.util.FileUtil;
import com.ksyun.ts.shortvideo.kit.IKSVSShortVideoData;
import com.ksyun.ts.shortvideo.recording.FilterUtils;
import com.ksyun.ts.shortvideo.recording.MediaQuery;
import com.ksyun.ts.shortvideo.recording.ThumbnailLoader;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 短视频数据提供实现类
 */
public class ShortVideoDataProvider implements IKSVSShortVideoData {
    /**
     * Context given at creation; used whenever the remote client has to be built.
     */
    private Context context;

    private MediaQuery localVideoLoader;
    private ThumbnailLoader thumbnailLoader;
    private RemoteDataClient apiClient;
    /**
     * Last successful response of getColumnVideoList. Its load and refresh cursors are sent with
     * the next page request, and it is cleared by a reset pull (pullType 0) or by onDestroy.
     */
    private VideoInfos cursorInfos;

    /**
     * Static, so these caches are shared across instances and survive onDestroy. Null means
     * nothing has been fetched yet, which makes the matching getter go to the network.
     */
    private static List<MusicInfo> music;
    private static List<TagsInfo> tags;
    private static List<FilterInfo> filters;

    /**
     * Factory used in place of the private constructor.
     */
    public static ShortVideoDataProvider create(Context context) {
        return new ShortVideoDataProvider(context);
    }

    private ShortVideoDataProvider(Context context) {
        this.context = context;
    }

    @Override
    public void getFilterInfo(final IKSVSShortVideoRequestListener<List<FilterInfo>> listener) {
        // Created lazily here and in every remote method because onDestroy sets it to null, so a
        // call after onDestroy gets a fresh client.
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        // Cached filters are served only when a listener exists. With a null listener the code
        // falls through to a fetch, which still refreshes all three caches.
        if (filters != null && listener != null) {
            listener.onRequestDate(filters);
        } else {
            apiClient.fetchRecordConfig(new RemoteDataClient.ResponseCallback<GlobalConfig>() {
                @Override
                public void onSuccess(GlobalConfig data) {
                    // Every successful config fetch refreshes all three static caches from the
                    // same GlobalConfig. Later getBackgroundMusicInfo or getTagsInfo calls are
                    // then answered from memory. Filters are passed through
                    // FilterUtils.filterByVersion before being cached.
                    filters = FilterUtils.filterByVersion(data.getFilters());
                    music = data.getMusic();
                    tags = data.getTags();
                    if (listener != null) {
                        listener.onRequestDate(filters);
                    }
                }

                @Override
                public void onFailed(ResponseError error) {
                    // A failure leaves the caches as they were, so the next call tries the network
                    // again.
                    notifyFailure(listener, error);
                }
            });
        }
    }

    @Override
    public void getBackgroundMusicInfo(final IKSVSShortVideoRequestListener<List<MusicInfo>> listener) {
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        if (music != null && listener != null) {
            listener.onRequestDate(music);
        } else {
            apiClient.fetchRecordConfig(new RemoteDataClient.ResponseCallback<GlobalConfig>() {
                @Override
                public void onSuccess(GlobalConfig data) {
                    filters = FilterUtils.filterByVersion(data.getFilters());
                    music = data.getMusic();
                    tags = data.getTags();
                    if (listener != null) {
                        listener.onRequestDate(music);
                    }
                }

                @Override
                public void onFailed(ResponseError error) {
                    notifyFailure(listener, error);
                }
            });
        }
    }

    @Override
    public void getTagsInfo(final IKSVSShortVideoRequestListener<List<TagsInfo>> listener) {
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        if (tags != null && listener != null) {
            listener.onRequestDate(tags);
        } else {
            apiClient.fetchRecordConfig(new RemoteDataClient.ResponseCallback<GlobalConfig>() {
                @Override
                public void onSuccess(GlobalConfig data) {
                    filters = FilterUtils.filterByVersion(data.getFilters());
                    music = data.getMusic();
                    tags = data.getTags();
                    if (listener != null) {
                        listener.onRequestDate(tags);
                    }
                }

                @Override
                public void onFailed(ResponseError error) {
                    notifyFailure(listener, error);
                }
            });
        }
    }

    /**
     * Emits a single dummy item so that the scan broadcast and the query set-up in the consumer
     * run on the computation scheduler, not on the caller's thread.
     */
    @Override
    public void getLocalVideo(final Context context, final IKSVSShortVideoRequestListener<List<MediaInfo>> listener) {
        // 查询本地视频
        Observable.create(
                new ObservableOnSubscribe<Object>() {
                    @Override
                    public void subscribe(ObservableEmitter<Object> emitter) {
                        emitter.onNext(new Object());
                    }
                })
                .observeOn(Schedulers.computation())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // 通知媒体库扫描该路径下的视频
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        // Asks the media scanner to index the camera directory so that recently
                        // recorded files can show up. sendBroadcast is asynchronous, so the query
                        // below starts without waiting for the scan to finish.
                        Uri data = Uri.fromFile(new File(FileUtil.getCameraDirectory(context)));
                        scanIntent.setData(data);
                        context.sendBroadcast(scanIntent);

                        // Each call builds a new MediaQuery and replaces the field, so onDestroy
                        // can cancel only the most recent query. The final local copy lets each
                        // callback read from its own loader.
                        final MediaQuery loader = new MediaQuery(context);
                        localVideoLoader = loader;
                        localVideoLoader.setListener(new MediaQuery.MediaLoadListener() {
                            @Override
                            public void onMediaLoaded(List<MediaInfo> mediaList) {
                                if (listener != null) {
                                    // Reads the list from this call's loader rather than from the
                                    // callback argument; once onDestroy has cleared the loader, an
                                    // empty list is delivered instead.
                                    listener.onRequestDate(localVideoLoader != null ?
                                            loader.getMediaList() : new ArrayList<MediaInfo>());
                                }
                            }
                        });
                        // 查询本地视频
                        localVideoLoader.loadMedia(100);
                    }
                });
    }

    /**
     * One ThumbnailLoader is shared across calls. The same 100 is passed to loadThumbnail and to
     * makeKey, so the callback matches the returned key against this position's key and ignores
     * bitmaps loaded for other requests.
     */
    @Override
    public void getThumbnail(Context context, final int position,
                             final IKSVSShortVideoRequestListener<Bitmap> listener) {
        if (thumbnailLoader == null) {
            thumbnailLoader = new ThumbnailLoader(context);
        }
        thumbnailLoader.loadThumbnail(100, position, 0, new ThumbnailLoader.ThumbnailCallback() {
            @Override
            public void onThumbnailLoaded(int key, Bitmap bitmap) {
                if (key == ThumbnailLoader.makeKey(100, position)){
                    listener.onRequestDate(bitmap);
                }
            }
        });
    }

    @Override
    public void getRelatedVideo(String orderBy, int page, int pageSize,
                                final IKSVSShortVideoRequestListener<List<MediaInfo>> listener) {
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        apiClient.listRelatedVideos(orderBy, page, pageSize, new RemoteDataClient.ResponseCallback<VideoInfos>() {
            @Override
            public void onSuccess(VideoInfos data) {
                if (listener != null) {
                    // A reported size of zero or less is delivered as a new empty list instead of
                    // whatever getVideos holds.
                    if (data.getSize() <= 0) {
                        listener.onRequestDate(new ArrayList<MediaInfo>());
                    } else {
                        listener.onRequestDate(data.getVideos());
                    }
                }
            }

            @Override
            public void onFailed(ResponseError error) {
                notifyFailure(listener, error);
            }
        });
    }

    @Override
    public void setVideoLike(String videoId, int increment, int either,
                             final IKSVSShortVideoRequestListener<Boolean> listener) {
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        apiClient.likeVideo(videoId, increment, either, new RemoteDataClient.ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    // The response string is ignored; any success is reported as true.
                    listener.onRequestDate(true);
                }
            }

            @Override
            public void onFailed(ResponseError error) {
                notifyFailure(listener, error);
            }
        });
    }

    @Override
    public void getColumnInfo(String orderBy, final IKSVSShortVideoRequestListener<List<ColumnInfo>> listener) {
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        apiClient.listVideoColumns(orderBy, new RemoteDataClient.ResponseCallback<Columns>() {
            @Override
            public void onSuccess(Columns data) {
                if (listener != null) {
                    // A missing column list is delivered as an empty list, so the listener gets a
                    // non-null list on success.
                    if (data.getColumnInfos() != null) {
                        listener.onRequestDate(data.getColumnInfos());
                    } else {
                        listener.onRequestDate(new ArrayList<ColumnInfo>());
                    }
                }
            }

            @Override
            public void onFailed(ResponseError error) {
                notifyFailure(listener, error);
            }
        });
    }

    @Override
    public void getColumnVideoList(String columnId, int loadCount, int pullType, int pageSize,
                                   final IKSVSShortVideoRequestListener<List<MediaInfo>> listener) {
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        // Maps pullType by its sign. 0 gives PULL and clears the cursor so paging restarts from
        // the first page. A negative value gives PULLUP and a positive one PULLDOWN. For example,
        // pullType -1 sends PULLUP with the cursors from the previous response.
        String pull = "PULL";
        if (pullType == 0) {
            pull = "PULL";
            // 重置分页游标
            cursorInfos = null;
        }
        if (pullType < 0) {
            pull = "PULLUP";
        }
        if (pullType > 0) {
            pull = "PULLDOWN";
        }
        // With no earlier response, or after a reset, both cursors are sent as null.
        apiClient.listRecommendedVideos(columnId, loadCount, pull, pageSize,
                cursorInfos == null ? null : cursorInfos.getLoadCursor(),
                cursorInfos == null ? null : cursorInfos.getRefreshCursor(),
                new RemoteDataClient.ResponseCallback<VideoInfos>() {
                    @Override
                    public void onSuccess(VideoInfos data) {
                        // Stored before the listener runs, so a next-page request made from inside
                        // the listener already uses this response's cursors. A failure leaves the
                        // previous cursor untouched.
                        cursorInfos = data;
                        if (listener != null) {
                            if (data.getVideos() != null) {
                                listener.onRequestDate(data.getVideos());
                            } else {
                                listener.onRequestDate(new ArrayList<MediaInfo>());
                            }
                        }
                    }

                    @Override
                    public void onFailed(ResponseError error) {
                        notifyFailure(listener, error);
                    }
                });
    }

    @Override
    public void getUploadVideo(String mPublisherId, int loadCount, int count,
                               final IKSVSShortVideoRequestListener<VideoInfos> listener) {
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        apiClient.listUserVideos(mPublisherId, loadCount, count, new RemoteDataClient.ResponseCallback<VideoInfos>() {
            @Override
            public void onSuccess(VideoInfos data) {
                if (listener != null) {
                    // Passes the whole VideoInfos rather than only its video list.
                    listener.onRequestDate(data);
                }
            }

            @Override
            public void onFailed(ResponseError error) {
                notifyFailure(listener, error);
            }
        });
    }

    @Override
    public void deleteUploadVideo(String streamId, int publisherId,
                                  final IKSVSShortVideoRequestListener<Boolean> listener) {
        if (apiClient == null) {
            apiClient = new RemoteDataClient(context);
        }
        apiClient.deleteUserVideo(streamId, publisherId, new RemoteDataClient.ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                if (listener != null) {
                    // The response string is ignored; any success is reported as true.
                    listener.onRequestDate(true);
                }
            }

            @Override
            public void onFailed(ResponseError error) {
                notifyFailure(listener, error);
            }
        });
    }

    /**
     * Cancels and releases the media query, the thumbnail loader and the remote client, and clears
     * the paging cursor. The static filter, music and tag caches are kept.
     */
    @Override
    public void onDestroy() {
        if (localVideoLoader != null) {
            localVideoLoader.cancelLoad();
            localVideoLoader = null;
        }
        if (thumbnailLoader != null) {
            thumbnailLoader.shutdown();
            thumbnailLoader = null;
        }
        if (apiClient != null) {
            apiClient.cancelRequests();
            apiClient = null;
        }
        cursorInfos = null;
    }

    /**
     * Failures are dropped when no listener was given; otherwise the error's code and message are
     * forwarded.
     */
    private void notifyFailure(IKSVSShortVideoRequestListener listener, ResponseError error) {
        if (listener == null) {
            return;
        }
        listener.onRequestFailed(error.getErrorCode(), error.getMessage());
    }
}
