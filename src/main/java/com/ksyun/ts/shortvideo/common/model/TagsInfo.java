/*
 * One config tag; Gson fills Id and Name by their exact names.
 */
package com.ksyun.ts.shortvideo.common.model;

public class TagsInfo {
    private int Id;
    private String Name;

    public int getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }
}
