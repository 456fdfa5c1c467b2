package com.ksyun.ts.shortvideo.common.model;

import java.util.List;

/**
 * The video columns; the list stays null when the key is missing from the JSON.
 */
public class Columns {
    private List<ColumnInfo> ColumnInfos;

    public List<ColumnInfo> getColumnInfos() {
        return ColumnInfos;
    }
}
