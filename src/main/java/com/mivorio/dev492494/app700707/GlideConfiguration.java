package com.mivorio.dev492494.app700707;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

/**
 * Glide applies this module's options while building its shared instance; the interface is named
 * by one letter, so only the shown method is described.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 when decoding images
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
