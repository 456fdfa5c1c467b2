/*
 * Gson fills Id and Name from JSON keys with these exact names.
 */
package com.ksyun.ts.shortvideo.common.model;

public class ColumnInfo {
    private int Id;
    private String Name;

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}
