/*
 * Runs MusicStore operations off the main thread with RxJava. Inserting or deleting one MusicInfo
 * happens on the computation scheduler. Loading reads the whole stored list, transforms it with a
 * caller-supplied function and hands the result to a caller consumer on the Android main thread.
 * Each operation opens a new MusicStore and keeps it in the shared field.
 */
package com.ksyun.ts.shortvideo.common.music;

import android.content.Context;

import com.ksyun.ts.shortvideo.common.model.MusicInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

class MusicLoader {
    private Context context;
    private MusicStore musicStore;

    MusicLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns at once and reports no result or error; the store insert happens later on a
     * computation thread.
     */
    void download(final MusicInfo music) {
        Observable.fromArray(music)
                .observeOn(Schedulers.computation())
                .subscribe(new Consumer<MusicInfo>() {
                    @Override
                    public void accept(MusicInfo music) {
                        downloadMusic(music);
                    }

                    private void downloadMusic(MusicInfo music) {
                        musicStore = new MusicStore(context);
                        musicStore.insertMusic(music);
                    }
                });
    }

    /**
     * Returns at once and reports no result or error; the store delete happens later on a
     * computation thread.
     */
    void remove(final MusicInfo music) {
        Observable.fromArray(music)
                .observeOn(Schedulers.computation())
                .subscribe(new Consumer<MusicInfo>() {
                    @Override
                    public void accept(MusicInfo music) {
                        removeMusic(music);
                    }

                    private void removeMusic(MusicInfo music) {
                        musicStore = new MusicStore(context);
                        musicStore.deleteMusic(music);
                    }
                });
    }

    /**
     * The query and the mapping function both run on computation threads; only the consumer is
     * switched to the main thread, so it may update views.
     */
    void loadMusicList(final Function<List<MusicInfo>, List<MusicInfo>> function,
                       final Consumer<List<MusicInfo>> consumer) {
        Observable.create(
                new ObservableOnSubscribe<List<MusicInfo>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<MusicInfo>> emitter) {
                        musicStore = new MusicStore(context);
                        // Emits exactly one list, the full stored music list, and then completes.
                        emitter.onNext(musicStore.queryAllMusic());
                        emitter.onComplete();
                    }

                })
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map(function)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer);
    }
}
