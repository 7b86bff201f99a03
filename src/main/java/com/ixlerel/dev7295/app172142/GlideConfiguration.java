/*
 * Asks Glide to prefer ARGB_8888 bitmaps when decoding images; registerComponents adds nothing.
 */
package com.ixlerel.dev7295.app172142;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

  @Override
  public final void applyOptions(final android.content.Context context, final GlideBuilder builder) {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
  }
}
