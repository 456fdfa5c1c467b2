package com.ksyun.ts.shortvideo.common.model;

/**
 * The storage signature for one upload. Gson binds the capitalized fields by their exact names.
 */
public class UploadSign {
    private String Authorization;
    private String Date;
    private String CustomHeader;

    public String getAuthorization() {
        return Authorization;
    }

    public String getDate() {
        return Date;
    }

    public String getCustomheader() {
        return CustomHeader;
    }
}
