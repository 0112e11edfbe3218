// Stand-in for TakePhoto (com.jph.takephoto, not on Maven Central): TResult, the pictures a take or pick produced.
package com.jph.takephoto.model;

import java.util.ArrayList;

public class TResult {

    private final ArrayList<TImage> images;

    private TResult(ArrayList<TImage> images) {
        this.images = images;
    }

    public static TResult of(TImage image) {
        ArrayList<TImage> images = new ArrayList<TImage>();
        images.add(image);
        return new TResult(images);
    }

    public static TResult of(ArrayList<TImage> images) {
        return new TResult(images);
    }

    /** The first picture, or null. */
    public TImage getImage() {
        return images == null || images.isEmpty() ? null : images.get(0);
    }

    public ArrayList<TImage> getImages() {
        return images;
    }

    @Override
    public String toString() {
        return "TResult{images=" + images + "}";
    }
}
