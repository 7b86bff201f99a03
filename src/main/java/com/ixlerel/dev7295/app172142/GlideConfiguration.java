package com.ixlerel.dev7295.app172142;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * PREFER_ARGB_8888 keeps 4 bytes per pixel, so a 1000x1000 image takes about 4 MB.
 */
public class GlideConfiguration implements a {

  @Override
  public final void a(final f_2 builder) {
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
