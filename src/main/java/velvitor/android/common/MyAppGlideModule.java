package velvitor.android.common;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import dao.AccountDao;

import loader.StreamLoaderFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import imaging.ImageLoadingModule;

import java.io.InputStream;

import picture.PictureDocument;

/**
 * Registers the picture decoding path with the image loader when the loader builds its registry.
 */
public class MyAppGlideModule extends ImageLoadingModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.h(PictureDocument.class, PictureDrawable.class, new AccountDao());
        // Appends a loader that reads a PictureDocument from an InputStream under the
        // "legacy_append" bucket, so it adds to the existing loaders and does not replace them.
        registry.c(new StreamLoaderFactory(1), InputStream.class, PictureDocument.class, "legacy_append");
    }
}
