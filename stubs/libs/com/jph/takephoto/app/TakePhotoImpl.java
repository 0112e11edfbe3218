// Stand-in for TakePhoto (com.jph.takephoto, not on Maven Central): TakePhotoImpl, starts the system camera or picker and crops and compresses what comes back.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture comes back to onActivityResult (a run or test answers the camera by writing the
 * picture to the given Uri's file, the picker by returning the picture's Uri). A file Uri is handed
 * to the camera through the manifest's takephoto FileProvider. A crop is done
 * here: the largest centred part of the aspect ratio, scaled to the output size when one is given.
 */
public class TakePhotoImpl implements TakePhoto {

    public static final int REQUEST_CAPTURE = 1001;
    public static final int REQUEST_PICK = 1002;

    private static final String STATE_OUTPUT = "takephoto.output";
    private static final String STATE_CROP = "takephoto.crop";
    private static final String STATE_LIMIT = "takephoto.limit";
    private static final String STATE_COMPRESS = "takephoto.compress";

    private final Activity activity;
    private final TakeResultListener listener;
    private CompressConfig compressConfig;
    private TakePhotoOptions options = new TakePhotoOptions.Builder().create();
    private Uri outputUri;
    private CropOptions cropOptions;
    private int limit = 1;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickMultiple(int limit) {
        pickMultiple(limit, null);
    }

    @Override
    public void onPickMultipleWithCrop(int limit, CropOptions options) {
        pickMultiple(limit, options);
    }

    @Override
    public void onPickFromDocuments() {
        pick(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE), null, null);
    }

    @Override
    public void onPickFromDocumentsWithCrop(Uri outPutUri, CropOptions options) {
        pick(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE), outPutUri, options);
    }

    @Override
    public void onPickFromGallery() {
        pick(new Intent(Intent.ACTION_PICK), null, null);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        pick(new Intent(Intent.ACTION_PICK), outPutUri, options);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        capture(outPutUri, null);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        capture(outPutUri, options);
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.options = options;
    }

    /**
     * showCompressDialog is ignored here, so no progress dialog appears while pictures are
     * compressed; TakePhoto shows one when it is true.
     */
    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outputUri = savedInstanceState.getParcelable(STATE_OUTPUT);
            cropOptions = (CropOptions) savedInstanceState.getSerializable(STATE_CROP);
            limit = savedInstanceState.getInt(STATE_LIMIT, 1);
            compressConfig = (CompressConfig) savedInstanceState.getSerializable(STATE_COMPRESS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_OUTPUT, outputUri);
        outState.putSerializable(STATE_CROP, cropOptions);
        outState.putInt(STATE_LIMIT, limit);
        outState.putSerializable(STATE_COMPRESS, compressConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        List<Uri> sources = new ArrayList<Uri>();
        if (requestCode == REQUEST_CAPTURE) {
            sources.add(outputUri);
        } else if (data != null && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount() && sources.size() < limit; i++) {
                sources.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            sources.add(data.getData());
        }
        ArrayList<TImage> images = new ArrayList<TImage>();
        try {
            for (int i = 0; i < sources.size(); i++) {
                File file = toFile(sources.get(i));
                if (cropOptions != null) {
                    File target = outputUri != null && sources.size() == 1 && "file".equals(outputUri.getScheme())
                            ? new File(outputUri.getPath()) : newFile("crop");
                    write(crop(decode(file)), target, 100, 0);
                    file = target;
                }
                TImage image = TImage.of(file.getAbsolutePath());
                if (compressConfig != null) {
                    boolean owned = requestCode == REQUEST_CAPTURE || cropOptions != null || !"file".equals(sources.get(i).getScheme());
                    image.setCompressPath(compress(file, owned).getAbsolutePath());
                }
                images.add(image);
            }
        } catch (IOException e) {
            listener.takeFail(TResult.of(images), e.getMessage());
            return;
        }
        if (images.isEmpty()) {
            listener.takeFail(TResult.of(images), "no picture");
            return;
        }
        listener.takeSuccess(TResult.of(images));
    }

    private void capture(Uri outPutUri, CropOptions options) {
        outputUri = outPutUri;
        cropOptions = options;
        limit = 1;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri shared = outPutUri;
        if ("file".equals(outPutUri.getScheme())) {
            shared = FileProvider.getUriForFile(activity, activity.getPackageName() + ".takephoto.fileprovider",
                    new File(outPutUri.getPath()));
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shared);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    private void pick(Intent intent, Uri outPutUri, CropOptions options) {
        outputUri = outPutUri;
        cropOptions = options;
        limit = 1;
        activity.startActivityForResult(intent.setType("image/*"), REQUEST_PICK);
    }

    /**
     * Uses the system's content picker with EXTRA_ALLOW_MULTIPLE and keeps at most limit of the
     * returned pictures, where TakePhoto opens its own album screen for choosing several.
     */
    private void pickMultiple(int limit, CropOptions options) {
        outputUri = null;
        cropOptions = options;
        this.limit = limit;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
        activity.startActivityForResult(intent, REQUEST_PICK);
    }

    /** A file Uri as its file; other Uris copied into the cache. */
    private File toFile(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("no picture");
        }
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.isFile()) {
                throw new IOException("no picture at " + file);
            }
            return file;
        }
        File file = newFile("pick");
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private File newFile(String kind) {
        File dir = new File(activity.getCacheDir(), "takephoto");
        dir.mkdirs();
        return new File(dir, kind + "_" + System.nanoTime() + ".jpg");
    }

    private Bitmap decode(File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("not a picture: " + file);
        }
        if (options.isCorrectImage()) {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        return bitmap;
    }

    /**
     * No crop screen is shown: the region is always the centred largest part of the ratio, with no
     * choice by the user. TakePhoto instead lets the user set the crop region, on its own crop
     * screen when withOwnCrop is set or on the system's otherwise.
     */
    private Bitmap crop(Bitmap bitmap) {
        int aspectX = cropOptions.getOutputX() > 0 ? cropOptions.getOutputX() : cropOptions.getAspectX();
        int aspectY = cropOptions.getOutputY() > 0 ? cropOptions.getOutputY() : cropOptions.getAspectY();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                Math.max(1, width), Math.max(1, height));
        if (cropOptions.getOutputX() > 0 && cropOptions.getOutputY() > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, cropOptions.getOutputX(), cropOptions.getOutputY(), true);
        }
        return cropped;
    }

    /**
     * Scaled into the pixel limits, then JPEG quality lowered until the size limit is met. Without
     * reserve-raw the uncompressed file is deleted when it is this take's own (camera output, crop
     * or copy), never a picked file of the user's.
     */
    private File compress(File file, boolean owned) throws IOException {
        Bitmap bitmap = decode(file);
        float scale = 1f;
        CompressConfig c = compressConfig;
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (c.getMaxPixel() > 0 && longest > c.getMaxPixel()) {
            scale = Math.min(scale, c.getMaxPixel() / (float) longest);
        }
        if (c.getMaxWidth() > 0 && bitmap.getWidth() > c.getMaxWidth()) {
            scale = Math.min(scale, c.getMaxWidth() / (float) bitmap.getWidth());
        }
        if (c.getMaxHeight() > 0 && bitmap.getHeight() > c.getMaxHeight()) {
            scale = Math.min(scale, c.getMaxHeight() / (float) bitmap.getHeight());
        }
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File target = newFile("compress");
        write(bitmap, target, 90, c.getMaxSize());
        if (!c.isEnableReserveRaw() && owned) {
            file.delete();
        }
        return target;
    }

    private static void write(Bitmap bitmap, File target, int quality, int maxSize) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (maxSize > 0 && bytes.size() > maxSize && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }
}
