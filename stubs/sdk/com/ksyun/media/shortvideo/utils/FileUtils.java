// Stand-in for the short-video SDK's FileUtils: a file's MIME type from its extension.
package com.ksyun.media.shortvideo.utils;

import java.io.File;
import java.net.URLConnection;

public class FileUtils {
    public static final String MIME_TYPE_MP4 = "video/mp4";
    public static final String MIME_TYPE_GIF = "image/gif";
    public static final String MIME_TYPE_EXT_MP4 = "video/ext-mp4";

    /**
     * Unknown extensions give application/octet-stream.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            String ext = name.substring(dot + 1).toLowerCase();
            type = "mp4".equals(ext) ? MIME_TYPE_MP4 : URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "application/octet-stream";
    }
}
