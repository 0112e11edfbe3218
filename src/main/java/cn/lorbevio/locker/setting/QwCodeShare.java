/*
 * Shows a QR code for the app's download page. initViews posts generateQrCode, which builds the
 * file path on the calling thread. A worker thread then encodes the URL, with the app icon as
 * logo, into an 800 by 800 image file. If QrCodeGenerator reports success, that file is decoded
 * onto the ImageView on the UI thread; if it fails, nothing is shown.
 */
package cn.lorbevio.locker.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import cn.lorbevio.base.BaseActivity;
import cn.lorbevio.locker.R;
import cn.lorbevio.locker.inputs.QrCodeGenerator;

import java.io.File;

public class QwCodeShare extends BaseActivity{
    private ImageView qrImageView;

    /**
     * Prefers the app's external files directory when external storage is mounted and that
     * directory is available. Otherwise it falls back to internal files.
     */
    private String getSaveDir(Context context) {

        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final File f = context.getExternalFilesDir(null);
            if (null != f) {
                return f.getAbsolutePath();
            }
        }
        return context.getFilesDir().getAbsolutePath();
    }
    public void initViews() {
        qrImageView = (ImageView)findViewById(R.id.code_qw);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                generateQrCode(qrImageView);
            }
        });
    }
    public void generateQrCode(final ImageView qrView) {
        // The timestamp gives each call its own file name, so repeated visits write new files
        // rather than overwriting one.
        final String fileName = getSaveDir(this) + File.separator + "qr_" + System.currentTimeMillis() + ".jpg";
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "http://a.app.qq.com/o/simple.jsp?pkgname=cn.lorbevio.locker";
                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
                if (QrCodeGenerator.generate(url, 800, 800, logo, fileName)) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            qrView.setImageBitmap(BitmapFactory.decodeFile(fileName));
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_qw);
        initViews();
    }

    @Override
    protected boolean setToolbarBGToPrimary() {
        return false;
    }
}
