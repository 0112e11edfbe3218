package cn.lorbevio.locker.inputs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code of a text, with an optional logo in its middle, and saves it as a JPEG.
 */
public class QrCodeGenerator {

    /**
     * @return true when the file was written
     */
    public static boolean generate(String content, int width, int height, Bitmap logo, String filePath) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // high correction keeps the code readable under the logo
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                // the logo takes a fifth of the code's width
                int logoSize = width / 5;
                Bitmap scaled = Bitmap.createScaledBitmap(logo, logoSize, logoSize, true);
                new Canvas(bitmap).drawBitmap(scaled, (width - logoSize) / 2f, (height - logoSize) / 2f, null);
            }
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (WriterException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
