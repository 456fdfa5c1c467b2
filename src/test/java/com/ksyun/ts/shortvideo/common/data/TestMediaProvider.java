/*
 * Answers media queries for tests with video rows numbered 1 to videoCount, each built column by
 * column in whatever projection order the caller asks for. A query on the video thumbnails URI
 * instead returns a single row built from the first selection argument, so callers must pass that
 * argument. Cover bytes come from openTypedAssetFile, which serves the same coverImage file for
 * every id up to videoCount. Tests set both static fields before the provider is used; insert,
 * update and delete change nothing.
 */
package com.ksyun.ts.shortvideo.common.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The device's media store for the tests: video rows, one cover row each, and a cover image per
 * video as its thumbnail.
 */
public class TestMediaProvider extends ContentProvider {
    /**
     * Number of video rows a non-thumbnail query returns, and the highest id whose cover opens; it
     * is static, so it is shared by every instance.
     */
    public static int videoCount;
    /**
     * Opened read-only for each valid cover request; if the file is missing,
     * ParcelFileDescriptor.open throws FileNotFoundException.
     */
    public static File coverImage;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)) {
            // Values go in projection order, so the projection must have exactly two columns, the
            // path and then the video id, or MatrixCursor rejects the row; args[0] "7" gives
            // "/covers/7.png".
            cursor.addRow(new Object[]{"/covers/" + args[0] + ".png", args[0]});
            return cursor;
        }
        // Ids start at 1, so a videoCount of 0 gives an empty cursor.
        for (int id = 1; id <= videoCount; id++) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = column(projection[i], id);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object column(String name, int id) {
        switch (name) {
            case MediaStore.Video.Media.DATA:
                return "/videos/" + id + ".mp4";
            case MediaStore.Video.Media.DURATION:
                // Duration grows with the id: video 3 gives 3000.
                return id * 1000;
            case MediaStore.Video.Media._ID:
                return id;
            case MediaStore.Video.Media.TITLE:
                return "video " + id;
            default:
                // Every other requested column, a mime type for example, gets "video/mp4".
                return "video/mp4";
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        // parseId reads the number at the end of the URI; with videoCount 3, id 4 has no cover and
        // throws.
        if (ContentUris.parseId(uri) > videoCount) {
            throw new FileNotFoundException(uri.toString());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(coverImage, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
