package cn.lorbevio.locker.mvp.widget.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * zxing's CaptureManager inside a screen of the app: a decoded code goes to the callback as the
 * result intent (text under "SCAN_RESULT") instead of closing the screen.
 */
public class QrCodeScanHelper extends CaptureManager {

    public interface ScanResultCallback {
        void onScanResult(Intent data);
    }

    private ScanResultCallback scanResultCallback;

    public QrCodeScanHelper(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
    }

    public void setScanResultCallback(ScanResultCallback callback) {
        this.scanResultCallback = callback;
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        if (scanResultCallback != null) {
            scanResultCallback.onScanResult(resultIntent(rawResult, null));
        }
    }
}
