/*
 * Supplies app-wide Glide settings: applyOptions sets the preferred bitmap decode format, and
 * registerComponents adds nothing.
 */
package com.mivorio.dev845013.app1023658;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures global Glide options.
 */
public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode bitmaps in ARGB_8888 format
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so no loaders or components are registered by this module.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
