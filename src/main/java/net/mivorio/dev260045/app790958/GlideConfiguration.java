package net.mivorio.dev260045.app790958;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Only this one builder field is set; every other builder setting keeps its default.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
