/*
 * Checks FilterUtils' pure mappings from a FilterInfo's type and version strings: whether a type
 * counts as a beauty filter, which numeric id a type gets, and which list entries pass the version
 * filter while keeping their order.
 */
package com.ksyun.ts.shortvideo.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ksyun.ts.shortvideo.common.model.FilterInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterUtilsTest {

    /**
     * Sets only the type and version; the other FilterInfo fields stay at their defaults.
     */
    private static FilterInfo filter(String type, String version) {
        FilterInfo info = new FilterInfo();
        info.setType(type);
        info.setVersion(version);
        return info;
    }

    @Test
    public void firstSixTypesAreBeautyAndTheRestStyle() {
        assertTrue(FilterUtils.isBeautyFilter(filter("freshy", "1")));
        assertTrue(FilterUtils.isBeautyFilter(filter("Nostalgia", "1")));
        assertFalse(FilterUtils.isBeautyFilter(filter("Amaro", "1")));
        assertFalse(FilterUtils.isBeautyFilter(filter("Xproll", "1")));
        // An unknown type is not a beauty filter.
        assertFalse(FilterUtils.isBeautyFilter(filter("unknown", "1")));
    }

    @Test
    public void filterIdComesFromTheTypeIgnoringCase() {
        // The lookup ignores case: "nostalgia" gives 6 and "AMARO" gives 1, and an unknown type
        // gives -1.
        assertEquals(6, FilterUtils.getFilterId(filter("nostalgia", "1")));
        assertEquals(1, FilterUtils.getFilterId(filter("AMARO", "1")));
        assertEquals(16, FilterUtils.getFilterId(filter("Xproll", "1")));
        assertEquals(-1, FilterUtils.getFilterId(filter("unknown", "1")));
    }

    @Test
    public void filterByVersionKeepsVersionsUpToThreeInOrder() {
        // Versions 1, 4, 3, "x" and -2: the 4 is above three and "x" is not a number, so both are
        // dropped, while -2 passes; the kept list is a, c, e in input order.
        FilterInfo a = filter("beauty", "1");
        FilterInfo b = filter("Lomo", "4");
        FilterInfo c = filter("Rise", "3");
        FilterInfo d = filter("Hefe", "x");
        FilterInfo e = filter("sepia", "-2");
        List<FilterInfo> kept = FilterUtils.filterByVersion(Arrays.asList(a, b, c, d, e));
        assertEquals(Arrays.asList(a, c, e), kept);
    }
}
