// Stand-in for the media SDK's SpecialEffects filter: it keeps the effect id it was given and draws nothing.
package com.ksyun.media.streamer.filter.imgtex;

import android.content.Context;

import com.ksyun.media.streamer.util.gles.GLRender;

public class ImgBeautySpecialEffectsFilter extends ImgTexFilterBase {
    private int effectId;

    public ImgBeautySpecialEffectsFilter(GLRender glRender, Context context, int effectId) {
        super(glRender);
        this.effectId = effectId;
    }

    public int getEffectId() {
        return effectId;
    }
}
