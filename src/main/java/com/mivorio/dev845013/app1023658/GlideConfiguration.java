package com.mivorio.dev845013.app1023658;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Configures global Glide options.
 */
public class GlideConfiguration implements a {
	/**
	 * Only the decode format is set. Other builder options keep their defaults.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		// Decode bitmaps in ARGB_8888 format
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
