/*
 * Holds one crop setup, set once in the constructor and read only through the getters.
 */
package cn.lorbevio.locker.config;

import cn.lorbevio.locker.enums.photos.PhotoCropTool;
import cn.lorbevio.locker.enums.photos.PhotoCropTypeGist;

/**
 * Cropping of a taken or picked photo.
 */
public class PhotoCropConfig {
    private boolean enableCrop;
    private PhotoCropTool cropTool;
    private PhotoCropTypeGist cropTypeGist;
    /**
     * width and height are read as a ratio or as pixels depending on cropTypeGist; for example, 1
     * and 1 gives a square crop by proportion.
     */
    private int width;
    private int height;

    public PhotoCropConfig(boolean enableCrop, PhotoCropTool cropTool, PhotoCropTypeGist cropTypeGist, int width, int height) {
        this.enableCrop = enableCrop;
        this.cropTool = cropTool;
        this.cropTypeGist = cropTypeGist;
        this.width = width;
        this.height = height;
    }

    public boolean isEnableCrop() {
        return enableCrop;
    }

    public PhotoCropTool getCropTool() {
        return cropTool;
    }

    public PhotoCropTypeGist getCropTypeGist() {
        return cropTypeGist;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
