// Stand-in for the media SDK's Stylize filter: it keeps the effect id it was given and draws nothing.
package com.ksyun.media.streamer.filter.imgtex;

import android.content.Context;

import com.ksyun.media.streamer.util.gles.GLRender;

public class ImgBeautyStylizeFilter extends ImgTexFilterBase {
    private int effectId;

    public ImgBeautyStylizeFilter(GLRender glRender, Context context, int effectId) {
        super(glRender);
        this.effectId = effectId;
    }

    public int getEffectId() {
        return effectId;
    }
}
