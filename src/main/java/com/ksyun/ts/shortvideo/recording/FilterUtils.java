/*
 * Maps filter type names to numeric filter ids and sorts them into a beauty kind and a style kind.
 * Two parallel arrays do this: the name at each index matches the id at that index. It also keeps
 * only server filter entries whose version is 3 or lower.
 */
package com.ksyun.ts.shortvideo.recording;

import com.ksyun.ts.shortvideo.common.model.FilterInfo;
import com.ksyun.ts.shortvideo.common.util.KLog;

import java.util.ArrayList;
import java.util.List;

public class FilterUtils {

    /**
     * The first six names are the beauty kind and the rest are the style kind, so the two kinds
     * share ids 1 to 5.
     */
    private static String filterTypes[] = {
        //美肤的6个滤镜
        "freshy","beauty","sweety","sepia","blue","nostalgia",
        //风格滤镜
        "Amaro","Brannan","EarlyBird","Hefe","Hunson","Lomo","Nash","Rise",
        "Toaster","Valencia","Walden","Xproll"
    };
    //SDK提供的滤镜ID
    private static int filterIds[] = {
        1,2,3,4,5,6,
        1,2,3,4,5,7,9,10,13,14,15,16
    };

    public static final int getFilterId(FilterInfo filterInfo) {
        for (int i = 0;i<filterTypes.length;i++) {
            // Matching ignores case, so "lomo" finds Lomo and returns 7, while a name that is in
            // neither kind returns -1.
            if (filterInfo.getType().equalsIgnoreCase(filterTypes[i]))
                return filterIds[i];
        }
        return -1;
    }

    public static final boolean isBeautyFilter(FilterInfo filterInfo) {
        for (int i = 0;i<filterTypes.length;i++) {
            if (filterInfo.getType().equalsIgnoreCase(filterTypes[i])) {
                if (i<6) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Decides the kind from the id alone, so any id up to 6, including zero and negatives, counts
     * as beauty.
     */
    public static final boolean isBeautyId(int id) {
        if (id<=6)
            return true;
        return false;
    }

    public static final List<FilterInfo> filterByVersion(List<FilterInfo> filterInfoList) {
        List<FilterInfo> retList = new ArrayList<>();
        for (FilterInfo fi : filterInfoList) {
            // A version that can't be parsed, null included, keeps this default and fails the
            // check below: "2" is kept, while "4" and "abc" are dropped.
            int version = 100000;
            try {
                version = Integer.valueOf(fi.getVersion());
            } catch (Exception e) {
                e.printStackTrace();
                KLog.e(FilterUtils.class.getName(), "从服务器拉取的滤镜版本不正确");
            }
            if (version<=3)
                retList.add(fi);

        }
        return retList;
    }
}
