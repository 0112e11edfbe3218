package cn.lorbevio.locker.config;

/**
 * Where photos are picked from (0 = the gallery, otherwise the documents picker), how many at
 * once, and whether TakePhoto's own gallery is used.
 */
public class PhotoPickConfig {
    private boolean withOwnGallery;
    private int maxPickCount;
    private int pickFrom;

    public PhotoPickConfig(boolean withOwnGallery, int maxPickCount, int pickFrom) {
        this.withOwnGallery = withOwnGallery;
        this.maxPickCount = maxPickCount;
        this.pickFrom = pickFrom;
    }

    public boolean isWithOwnGallery() {
        return withOwnGallery;
    }

    public int getMaxPickCount() {
        return maxPickCount;
    }

    public int getPickFrom() {
        return pickFrom;
    }
}
