/*
 * Bundles the crop, compression and pick settings with two flags into one object a screen passes
 * around; each field is set once in the constructor and only read after that.
 */
package cn.lorbevio.locker.config;

/**
 * How a screen takes or picks photos through TakePhoto.
 */
public class PhotoConfig {
    private PhotoCropConfig cropConfig;
    private PhotoCompressConfig compressConfig;
    private PhotoPickConfig pickConfig;
    private boolean correctImage;
    private boolean enableReserveRaw;

    /**
     * Any of the three sub-configs may be passed as null; nothing here checks them.
     */
    public PhotoConfig(PhotoCropConfig cropConfig, PhotoCompressConfig compressConfig, PhotoPickConfig pickConfig, boolean correctImage, boolean enableReserveRaw) {
        this.cropConfig = cropConfig;
        this.compressConfig = compressConfig;
        this.pickConfig = pickConfig;
        this.correctImage = correctImage;
        this.enableReserveRaw = enableReserveRaw;
    }

    public PhotoCropConfig getCropConfig() {
        return cropConfig;
    }

    public PhotoCompressConfig getCompressConfig() {
        return compressConfig;
    }

    public PhotoPickConfig getPickConfig() {
        return pickConfig;
    }

    public boolean isCorrectImage() {
        return correctImage;
    }

    public boolean isEnableReserveRaw() {
        return enableReserveRaw;
    }
}
