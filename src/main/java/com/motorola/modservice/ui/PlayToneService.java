/*
 * Plays the raw attach tone on the notification stream for each start request and stops itself
 * when playback ends or fails. onStartCommand opens the resource, builds a MediaPlayer and
 * prepares it asynchronously. The prepared listener starts playback. The completion and error
 * listeners release the player, clear the field and stop the service, and onDestroy releases any
 * player still held.
 */
package com.motorola.modservice.ui;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.motorola.modservice.R;

import java.io.IOException;

/** Service that handles tone playing
 */

public class PlayToneService extends Service {

    private MediaPlayer mediaPlayer = null;
    private static String logTag = "MODS-" + PlayToneService.class.getSimpleName();
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is used only through start
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug(logTag, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.attach_tone);
        // When the descriptor is null the service stops at once.
        if (afd != null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Logger2.debug(logTag, "Media player completed; release resources");
                        // The null check prevents a second release when another callback or
                        // onDestroy already released the player.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                            stopSelf();
                        }
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Logger2.debug(logTag, "Media player onPrepared; start playing");
                        mp.start();
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Logger2.debug(logTag, "Media player onError");
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                            stopSelf();
                        }
                        // Returning false makes the platform also call onCompletion, where the
                        // null check skips the release that already happened here.
                        return false;
                    }
                });
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed as soon as setDataSource returns.
                afd.close();
                // Preparation runs in the background, and playback begins in onPrepared.
                mediaPlayer.prepareAsync();
            } catch(IOException e) {
                Logger2.errorWithCause(logTag, "IOException in Media Player", e);
                
            }
        } else {
            stopSelf();
        }
        // START_NOT_STICKY means the service is not restarted if its process is killed, so an
        // interrupted tone is not replayed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(logTag, "OnDestroy");
        // Releases a player still held if the service is destroyed before playback ends.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
