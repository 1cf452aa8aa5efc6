// Stands in for Glide's com.bumptech.glide.load.DecodeFormat: a small working stand-in, the
// bitmap formats Glide can decode images into.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
