package com.RENDARIX.songs.lasthits;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * PREFER_ARGB_8888 is only a preference, so Glide may still decode some images differently.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        // decode images with a 4 byte pixel format
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
