/*
 * Bean for one filter entry: id, name, type, small and large image URLs and a version. When Gson
 * maps this class by field name, as it does by default, the capitalised field names are the
 * expected JSON keys.
 */
package com.ksyun.ts.shortvideo.common.model;

public class FilterInfo {
    private int Id;
    private String Name;
    private String Type;
    private String UrlSmall;
    private String UrlLarge;
    private String Version;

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

    public String getUrlSmall() {
        return UrlSmall;
    }

    public void setUrlSmall(String urlSmall) {
        UrlSmall = urlSmall;
    }

    public String getUrlLarge() {
        return UrlLarge;
    }

    public void setUrlLarge(String urlLarge) {
        UrlLarge = urlLarge;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }
}
