package com.elvetra.libs.common;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The shared Universal Image Loader, initialised on first use, and its display options.
 */
public class ImageHelper {

    /**
     * @param cacheOnDisk whether the default display options keep loaded images on disk
     */
    public static synchronized ImageLoader getImageLoader(Context context, boolean cacheOnDisk) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(cacheOnDisk).build();
            imageLoader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options).build());
        }
        return imageLoader;
    }

    /**
     * @param loadingImage drawable shown while loading, 0 for none
     * @param failImage drawable shown for an empty uri or a failed load, 0 for none
     */
    public static DisplayImageOptions getDisplayOptions(int loadingImage, int failImage) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingImage)
                .showImageForEmptyUri(failImage)
                .showImageOnFail(failImage)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }
}
