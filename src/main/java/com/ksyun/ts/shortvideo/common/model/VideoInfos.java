/*
 * One page of a video listing: the videos, the page number and size, the total pages and count,
 * and two cursors. Every field carries @SerializedName, so the JSON keys stay capitalised while
 * the Java names are lowercase.
 */
package com.ksyun.ts.shortvideo.common.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 获取多个视频
 */
public class VideoInfos {
    /**
     * The int fields default to 0 when their key is missing, so a 0 cannot be told apart from an
     * absent value.
     */
    @SerializedName("Size")
    private int size;

    @SerializedName("Videos")
    private List<MediaInfo> videos;

    @SerializedName("Page")
    private int page;

    @SerializedName("TotalPages")
    private int totalPages;

    @SerializedName("TotalCount")
    private int totalCount;

    /**
     * The cursors are typed as Number, so Gson keeps the numeric value as it is without forcing it
     * into int or long, and a missing key leaves the field null rather than 0.
     */
    @SerializedName("LoadCursor")
    private Number loadCursor;

    @SerializedName("RefreshCursor")
    private Number refreshCursor;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<MediaInfo> getVideos() {
        return videos;
    }

    public void setVideos(List<MediaInfo> videos) {
        this.videos = videos;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public Number getLoadCursor() {
        return loadCursor;
    }

    public void setLoadCursor(Number loadCursor) {
        this.loadCursor = loadCursor;
    }

    public Number getRefreshCursor() {
        return refreshCursor;
    }

    public void setRefreshCursor(Number refreshCursor) {
        this.refreshCursor = refreshCursor;
    }
}
