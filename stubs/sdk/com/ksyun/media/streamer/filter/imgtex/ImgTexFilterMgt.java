// Stand-in for the media SDK's filter chain: it keeps the filters it is given, in order.
package com.ksyun.media.streamer.filter.imgtex;

import java.util.ArrayList;
import java.util.List;

public class ImgTexFilterMgt {
    private List<ImgTexFilterBase> filters = new ArrayList<>();

    public void setFilter(List<? extends ImgTexFilterBase> filters) {
        this.filters = new ArrayList<ImgTexFilterBase>(filters);
    }

    /**
     * A null filter clears the chain.
     */
    public void setFilter(ImgTexFilterBase filter) {
        filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
    }

    public List<ImgTexFilterBase> getFilters() {
        return filters;
    }
}
