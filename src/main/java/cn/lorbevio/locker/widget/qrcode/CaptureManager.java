package cn.lorbevio.locker.widget.qrcode;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * zxing's capture manager that keeps the scanning screen open: each decoded code goes to the
 * result listener (the text under "SCAN_RESULT") instead of ending the activity.
 */
public class CaptureManager extends com.journeyapps.barcodescanner.CaptureManager {

    public interface ResultListener {
        void onResult(Intent intent);
    }

    private ResultListener resultListener;

    public CaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        if (resultListener != null) {
            resultListener.onResult(resultIntent(rawResult, null));
        } else {
            super.returnResult(rawResult);
        }
    }
}
