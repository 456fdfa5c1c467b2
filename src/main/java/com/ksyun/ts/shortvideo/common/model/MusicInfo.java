/*
 * Serializable bean for a music track: id, name, download and audition URLs and a local path, plus
 * download progress and status that are kept only on the client. equals matches two tracks by id
 * and download URL and otherwise falls back to identity; hashCode is built from the same two
 * fields.
 */
package com.ksyun.ts.shortvideo.common.model;

import java.io.Serializable;

public class MusicInfo implements Serializable {

    /**
     * Download states held in status; a new instance starts at STATUS_NORMAL (0).
     */
    public static final int STATUS_NORMAL = 0;

    public static final int STATUS_PREPARE = 1;

    public static final int STATUS_PROGRESS = 2;

    public static final int STATUS_DOWN = 3;

    private int Id;

    private String Name;

    private String Download;

    private String Audition;

    private String Path;

    /**
     * progress and status are left out of equals, hashCode and toString, so changing them does not
     * change equality.
     */
    private float progress;

    private int status = STATUS_NORMAL;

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

    public String getDownload() {
        return Download;
    }

    public void setDownload(String download) {
        Download = download;
    }

    public String getAudition() {
        return Audition;
    }

    public void setAudition(String audition) {
        Audition = audition;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MusicInfo)) {
            return false;
        }
        MusicInfo music = (MusicInfo) obj;
        // Example: two instances with Id 5 and the same Download URL are equal; if the argument's
        // Download is null, only the same instance compares equal.
        if (music.Id == Id && music.getDownload() != null && music.getDownload().equals(Download)) {
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Built from what equals compares, so equal instances hash alike.
        return 31 * Id + (Download != null ? Download.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MusicInfo{" +
                "Id=" + Id +
                ", Name='" + Name + '\'' +
                ", Download='" + Download + '\'' +
                ", Audition='" + Audition + '\'' +
                ", Path='" + Path + '\'' +
                '}';
    }
}
