package cn.lorbevio.locker.enums.photos;

/**
 * Which compressor shrinks a taken or picked photo.
 */
public enum PhotoCompressTool {
    PhotoCompressByTakePhoto,
    PhotoCompressByLuBan
}
