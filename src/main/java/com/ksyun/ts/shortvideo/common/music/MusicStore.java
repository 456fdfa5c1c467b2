/*
 * Persists MusicInfo records in a single SQLite table through SQLiteOpenHelper, with one method
 * each to insert, to delete by Id and to read all rows. Each method closes the helper when done,
 * so the next call opens the database again.
 */
package com.ksyun.ts.shortvideo.common.music;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ksyun.ts.shortvideo.common.model.MusicInfo;

import java.util.ArrayList;
import java.util.List;

class MusicStore extends SQLiteOpenHelper {

    MusicStore(Context context) {
        // Uses the database file musicInfo at version 1. onUpgrade does nothing, so raising the
        // version keeps the old schema.
        super(context, "musicInfo", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("create table musicInfo (Id integer primary key autoincrement, Name text, Download text," +
                "Audition text, Path text," +
                "status integer," +
                "progress float)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // do nothing
    }

    void insertMusic(MusicInfo music) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The Id comes from the MusicInfo, not from autoincrement. SQLiteDatabase.insert returns
        // -1 rather than throwing when that Id already exists, and the result is ignored here.
        values.put("Id", music.getId());
        values.put("Name", music.getName());
        values.put("Download", music.getDownload());
        values.put("Audition", music.getAudition());
        values.put("Path", music.getPath());
        values.put("status", music.getStatus());
        values.put("progress", music.getProgress());
        database.insert("musicInfo", null, values);
        this.close();
    }

    void deleteMusic(MusicInfo music) {
        SQLiteDatabase database = getWritableDatabase();
        // Matches on Id alone; the argument's other fields are ignored.
        database.delete("musicInfo", "Id=?", new String[] { String.valueOf(music.getId()) });
        this.close();
    }

    List<MusicInfo> queryAllMusic() {
        List<MusicInfo> results = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        // The first projection entry names five columns in one string, which SQLite expands.
        // Cursor indices 0 to 6 therefore run Id, Name, Download, Audition, Path, status,
        // progress, and the reads below must stay in step with this list.
        Cursor cursor = database.query("musicInfo", new String[] { "Id,Name,Download,Audition,Path", "status",
                "progress" }, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            MusicInfo info = new MusicInfo();
            info.setId(cursor.getInt(0));
            info.setName(cursor.getString(1));
            info.setDownload(cursor.getString(2));
            info.setAudition(cursor.getString(3));
            info.setPath(cursor.getString(4));
            info.setStatus(cursor.getInt(5));
            info.setProgress(cursor.getFloat(6));
            results.add(info);
        }
        cursor.close();
        this.close();
        return results;
    }
}
