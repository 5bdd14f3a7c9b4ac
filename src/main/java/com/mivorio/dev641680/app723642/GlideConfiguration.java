package com.mivorio.dev641680.app723642;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override public final void a(GlideBuilder builder) {
        // Images are decoded in ARGB_8888, which uses more memory per pixel than RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
