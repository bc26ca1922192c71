/*
 * Configures Glide to prefer decoding images as ARGB_8888 and registers no extra components,
 * leaving the rest of Glide's defaults unchanged.
 */
package com.RENDARIX.songs.lasthits;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // decode images with a 4 byte pixel format
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
