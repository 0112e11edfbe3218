/*
 * Creates a MediaPlayer on the application context, starts it, and releases it on completion.
 */
package cn.lorbevio.locker.inputs;

import android.media.MediaPlayer;

import cn.lorbevio.base.AppContext;

/**
 * Plays a short sound from res/raw once.
 */
public class SoundPlayer {

    public static void play(int rawId) {
        MediaPlayer player = MediaPlayer.create(AppContext.getAppContext(), rawId);
        // create returns null when the resource cannot be prepared, and then nothing plays.
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // No reference outlives play, so this release is the only one.
                mp.release();
            }
        });
        player.start();
    }
}
