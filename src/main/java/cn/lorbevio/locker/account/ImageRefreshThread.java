package cn.lorbevio.locker.account;

import android.graphics.BitmapFactory;

import cn.lorbevio.locker.api.ApiUrls;
import cn.lorbevio.locker.api.request.HttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Loads the image code of the activity's current sign off the main thread and hands it to the
 * activity's handler; when the picture can't be had, the message is shown instead.
 */
class ImageRefreshThread extends Thread {

    private final ForgetPassword activity;
    private final String message;

    ImageRefreshThread(ForgetPassword activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            HttpURLConnection connection = HttpClient.openConnection(ApiUrls.CAPTCHA_URL + "?sign=" + activity.imageSign);
            InputStream input = connection.getInputStream();
            activity.captchaBitmap = BitmapFactory.decodeStream(input);
            input.close();
            activity.handler.sendEmptyMessage(0);
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showDialog(message);
                }
            });
        }
    }
}
