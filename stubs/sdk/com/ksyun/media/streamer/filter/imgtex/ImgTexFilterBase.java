// Stand-in for the media SDK's base of image filters: it keeps the renderer it was built for.
package com.ksyun.media.streamer.filter.imgtex;

import com.ksyun.media.streamer.util.gles.GLRender;

public abstract class ImgTexFilterBase {
    protected GLRender glRender;

    protected ImgTexFilterBase(GLRender glRender) {
        this.glRender = glRender;
    }
}
