// Stands in for Glide's obfuscated module interface com.bumptech.glide.d.a (GlideModule): a
// small working stand-in; Glide hands its builder to a(GlideBuilder) before building itself.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    void a(GlideBuilder builder);
}
