package com.ksyun.ts.shortvideo.common.model;

import java.io.Serializable;

/**
 * One video: from the server, from the device's media store, or from a compose. Gson binds the
 * capitalized fields by their exact names. UrlExpire is a time in milliseconds.
 */
public class MediaInfo implements Serializable {
    private int Id;
    private String Name;
    private String Url;
    private String Cover;
    private double Duration;
    private int Width;
    private int Height;
    private long UrlExpire;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getCover() {
        return Cover;
    }

    public void setCover(String cover) {
        Cover = cover;
    }

    public double getDuration() {
        return Duration;
    }

    public void setDuration(double duration) {
        Duration = duration;
    }

    public int getWidth() {
        return Width;
    }

    public void setWidth(int width) {
        Width = width;
    }

    public int getHeight() {
        return Height;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public long getUrlExpire() {
        return UrlExpire;
    }
}
