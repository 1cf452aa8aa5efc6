// Stands in for Glide's com.bumptech.glide.GlideBuilder: a small working stand-in holding only
// the option the app's module sets (the bitmap format images are decoded into).
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    /** Bitmap format to decode into; Glide's default is the smaller RGB_565. */
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
}
