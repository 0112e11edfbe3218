/*
 * Wraps the Universal Image Loader singleton. getLoader() initialises it on first use, with a disk
 * cache in getInternalCacheDirImage, so load and clearCache need no separate setup call.
 * buildOptions makes display options for each call, and load hands the URL, view and options to
 * the loader.
 */
package cn.lorbevio.base.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import cn.lorbevio.base.BaseApplication;

/**
 * Loads images from the network into views (Universal Image Loader, cached in memory and in the
 * app's internal cache folder "images").
 */
public class ImageUtils {

    private static final String CACHE_DIR = "images";

    private static ImageLoader getLoader() {
        ImageLoader loader = ImageLoader.getInstance();
        // The loader is initialised once per process and later calls reuse it.
        // BaseApplication.getApplication() must already return the app at that point.
        if (!loader.isInited()) {
            Context context = BaseApplication.getApplication();
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                    .diskCache(new UnlimitedDiskCache(getInternalCacheDirImage(context)))
                    .build();
            loader.init(configuration);
        }
        return loader;
    }

    /**
     * Display options: the given drawable shows while loading and when loading fails.
     */
    public static DisplayImageOptions buildOptions(int placeholderResId) {
        // One drawable covers loading, an empty URL and failure. Both caches are on, so a repeated
        // URL can be served from memory or disk.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(placeholderResId)
                .showImageForEmptyUri(placeholderResId)
                .showImageOnFail(placeholderResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public static void load(String url, ImageView imageView, DisplayImageOptions options) {
        getLoader().displayImage(url, imageView, options);
    }

    /**
     * The folder that holds the cached images.
     */
    public static File getInternalCacheDirImage(Context context) {
        // false asks StorageUtils for the internal cache directory rather than external storage;
        // the images subfolder is created when missing.
        File dir = new File(StorageUtils.getCacheDirectory(context, false), CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void clearCache() {
        // Going through getLoader() initialises the loader first, so clearing works even before
        // any image was loaded.
        ImageLoader loader = getLoader();
        loader.clearMemoryCache();
        loader.clearDiskCache();
    }
}
