/*
 * Groups the filter, music and tag lists of one configuration. No defaults are set, so a list the
 * source leaves out stays null, and callers must check before iterating.
 */
package com.ksyun.ts.shortvideo.common.model;

import java.util.List;

public class GlobalConfig {

    private List<FilterInfo> Filters;

    private List<MusicInfo> Music;

    private List<TagsInfo> Tags;

    public List<FilterInfo> getFilters() {
        return Filters;
    }

    public void setFilters(List<FilterInfo> filters) {
        Filters = filters;
    }

    public List<MusicInfo> getMusic() {
        return Music;
    }

    public void setMusic(List<MusicInfo> music) {
        Music = music;
    }

    public List<TagsInfo> getTags() {
        return Tags;
    }

    public void setTags(List<TagsInfo> tags) {
        Tags = tags;
    }
}
