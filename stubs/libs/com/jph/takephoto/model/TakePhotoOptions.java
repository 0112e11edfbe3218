// Stand-in for TakePhoto (com.jph.takephoto, not on Maven Central): TakePhotoOptions.
package com.jph.takephoto.model;

import java.io.Serializable;

public class TakePhotoOptions implements Serializable {

    private boolean withOwnGallery;
    private boolean correctImage;

    /** Here every pick uses the system's picker; the flag is kept as given. */
    public boolean isWithOwnGallery() {
        return withOwnGallery;
    }

    /** Turn pictures upright by their EXIF orientation when they are cropped or compressed. */
    public boolean isCorrectImage() {
        return correctImage;
    }

    public static class Builder {
        private final TakePhotoOptions options = new TakePhotoOptions();

        public Builder setWithOwnGallery(boolean withOwnGallery) {
            options.withOwnGallery = withOwnGallery;
            return this;
        }

        public Builder setCorrectImage(boolean correctImage) {
            options.correctImage = correctImage;
            return this;
        }

        public TakePhotoOptions create() {
            return options;
        }
    }
}
