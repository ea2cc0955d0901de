package com.velvoro.camera.opposelfie.oppo.camera.oppocam.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp (with.. load..
 * skipMemoryCache.. diskCacheStrategy..) in this package from it.
 */
@GlideModule
public final class CandyGlideModule extends AppGlideModule {
}
