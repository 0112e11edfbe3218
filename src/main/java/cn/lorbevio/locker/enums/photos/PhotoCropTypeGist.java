package cn.lorbevio.locker.enums.photos;

/**
 * Whether the crop width and height are an aspect ratio or an output size in pixels.
 */
public enum PhotoCropTypeGist {
    CropByProportion,
    CropBySize
}
