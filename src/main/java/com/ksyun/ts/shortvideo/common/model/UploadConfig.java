/*
 * Bean of storage upload settings: bucket, endpoint, a directory and name for the video and
 * another pair for the cover, an ACL, a domain, and a custom directory and name. Gson reads the
 * capitalised fields under their own names, while the lowercase domain field is mapped to the
 * capitalised key by annotation.
 */
package com.ksyun.ts.shortvideo.common.model;

import com.google.gson.annotations.SerializedName;

public class UploadConfig {
    private String Bucket;
    private String Endpoint;
    /**
     * Video and cover each have their own directory and name, so the two files can be stored under
     * different paths in the same bucket.
     */
    private String VideoDir;
    private String CoverDir;
    private String VideoName;
    private String CoverName;
    private String Acl;
    /**
     * Without this annotation Gson would look for the key "domain" and leave the field null when
     * the reply uses "Domain".
     */
    @SerializedName("Domain")
    private String domain;
    private String CustomDir;
    private String CustomName;

    public String getBucket() {
        return Bucket;
    }

    public void setBucket(String bucket) {
        Bucket = bucket;
    }

    public String getEndpoint() {
        return Endpoint;
    }

    public void setEndpoint(String endpoint) {
        Endpoint = endpoint;
    }

    public String getVideoDir() {
        return VideoDir;
    }

    public void setVideoDir(String videoDir) {
        VideoDir = videoDir;
    }

    public String getVideoName() {
        return VideoName;
    }

    public void setVideoName(String videoName) {
        VideoName = videoName;
    }

    public String getCoverName() {
        return CoverName;
    }

    public void setCoverName(String coverName) {
        CoverName = coverName;
    }

    public String getAcl() {
        return Acl;
    }

    public void setAcl(String acl) {
        Acl = acl;
    }

    public String getCoverDir() {
        return CoverDir;
    }

    public void setCoverDir(String coverDir) {
        CoverDir = coverDir;
    }

    public String getCustomDir() {
        return CustomDir;
    }

    public void setCustomDir(String customDir) {
        CustomDir = customDir;
    }

    public String getCustomName() {
        return CustomName;
    }

    public void setCustomName(String customName) {
        CustomName = customName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
