package velvitor.android.common;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import velvitor.android.common.SvgDrawableTranscoder;

import velvitor.android.common.SvgDecoder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * Registers the picture decoding path with the image loader when the loader builds its registry.
 */
@GlideModule
public class MyAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder());
        // Appends a decoder that reads an SVG from an InputStream under the
        // "legacy_append" bucket, so it adds to the existing loaders and does not replace them.
        registry.append("legacy_append", InputStream.class, SVG.class, new SvgDecoder());
    }
}
