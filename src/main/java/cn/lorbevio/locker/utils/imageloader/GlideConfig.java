/*
 * Glide module that sets global options when Glide is built: decoding prefers 32-bit ARGB_8888,
 * and the disk cache sits in an "image" folder under the app data path, capped at 80 MB.
 * registerComponents adds nothing.
 */
package cn.lorbevio.locker.utils.imageloader;

import android.content.Context;

import com.blankj.utilcode.util.PathUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide 配置类
 */

public class GlideConfig implements GlideModule {


    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        //设置图片的显示格式ARGB_8888(指图片大小为32bit)
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

        //设置磁盘缓存大小
        String downloadDir = PathUtils.getAppDataPathExternalFirst() + "/" + "image" + "/";
        // 1024 * 1024 * 80 is 83,886,080 bytes.
        int diskCacheSizeBytes = 1024 * 1024 * 80; //80 MB
        builder.setDiskCache(new DiskLruCacheFactory(downloadDir, diskCacheSizeBytes));
    }

    @Override
    public void registerComponents(Context context, Glide registry) {

    }
}
