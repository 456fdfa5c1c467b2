// Stand-in for the media SDK's skin-smoothing filter: it keeps its ratio and draws nothing.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.util.gles.GLRender;

public class ImgBeautySoftFilter extends ImgTexFilterBase {
    private float grindRatio;

    public ImgBeautySoftFilter(GLRender glRender) {
        super(glRender);
    }

    public void setGrindRatio(float grindRatio) {
        this.grindRatio = grindRatio;
    }
}
