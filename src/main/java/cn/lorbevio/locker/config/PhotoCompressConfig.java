/*
 * Holds the compression settings for one photo flow; each field is set once by the constructor and
 * only read afterwards through the getters.
 */
package cn.lorbevio.locker.config;

import cn.lorbevio.locker.enums.photos.PhotoCompressTool;

/**
 * Compression of a taken or picked photo: the tool, the largest size in bytes and the largest
 * width and height in pixels.
 */
public class PhotoCompressConfig {
    private boolean enableCompress;
    private boolean showProgress;
    private PhotoCompressTool compressTool;
    private int maxSize;
    private int maxWidth;
    private int maxHeight;

    /**
     * Takes all six values in field order with no defaults or checks, so zero or negative limits
     * are kept as given.
     */
    public PhotoCompressConfig(boolean enableCompress, boolean showProgress, PhotoCompressTool compressTool, int maxSize, int maxWidth, int maxHeight) {
        this.enableCompress = enableCompress;
        this.showProgress = showProgress;
        this.compressTool = compressTool;
        this.maxSize = maxSize;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public boolean isEnableCompress() {
        return enableCompress;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public PhotoCompressTool getCompressTool() {
        return compressTool;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
