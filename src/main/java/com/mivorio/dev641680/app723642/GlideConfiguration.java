/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 when decoding images, which costs more
 * memory per bitmap, and registers no extra components.
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override public final void registerComponents(Context context, Glide glide) {
    }
}
