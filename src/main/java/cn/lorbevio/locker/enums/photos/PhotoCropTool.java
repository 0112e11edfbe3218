package cn.lorbevio.locker.enums.photos;

/**
 * Which cropper crops a photo: TakePhoto's own, or the system's.
 */
public enum PhotoCropTool {
    CropToolByTakePhotoTool,
    CropToolBySystem
}
