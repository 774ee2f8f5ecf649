/*
 * Plays one audio clip for each start command. Every start spawns a background thread that reads
 * the URL from the intent's imageURL extra, prepares a MediaPlayer on the music stream and starts
 * it. Binding is not supported.
 */
package co.garvalor.app.android.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.Nullable;

import co.garvalor.app.android.LemLog;

public class LemAudioService extends Service {

    MediaPlayer mediaPlayer;
    Context appContext;

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final Thread audioThread = new Thread() {
            public void run() {
                try {
                    final String[] audioURLArray = {intent.getStringExtra("imageURL")};
                    int index = intent.getIntExtra("audioUrlInd", 0);
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(appContext, Uri.parse(audioURLArray[index]));
                    // prepare() blocks until the source is ready, which for a remote URL means
                    // network I/O, so it runs on the spawned thread rather than on the main thread
                    // where onStartCommand is called.
                    mediaPlayer.prepare();
                    // Each player is released once its audio has played.
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.start();
                } catch (Exception e) {
                    LemLog.error("doNothing. Exception while sending click data " + e.getMessage());
                }
            }
        };
        audioThread.start();
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
