/*
 * Plays one looping asset track for the whole app, driven only by start commands, and never binds.
 * The int extra of each command picks play, pause or stop. The single MediaPlayer is built on the
 * first play and kept across pauses, so a later play resumes where it paused. Stop and onDestroy
 * release it and null the field, so the next play builds a new one.
 */
package com.Brarevio.Util;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The app's background music. Each screen sends the int extra "music": 1 plays (only while the
 * "soundOn" setting of the "UDATA" preferences is on), 2 pauses, 3 stops.
 */
public class BackMusicService extends Service {

    private static final String TAG = BackMusicService.class.getSimpleName();
    private static final String MUSIC_ASSET = "mfx/graffiti-creator-music.ogg";

    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra both become 0 and fall to the default branch, so the
        // player is left as it is.
        switch (intent == null ? 0 : intent.getIntExtra("music", 0)) {
            case 1:
                if (getSharedPreferences("UDATA", MODE_PRIVATE).getBoolean("soundOn", true)) {
                    play();
                }
                break;
            case 2:
                if (player != null && player.isPlaying()) {
                    player.pause();
                }
                break;
            case 3:
                release();
                stopSelf();
                break;
            default:
                break;
        }
        // With START_NOT_STICKY the system does not recreate the service on its own after the
        // process dies; music comes back only with the next command a screen sends.
        return START_NOT_STICKY;
    }

    private void play() {
        try {
            if (player == null) {
                AssetFileDescriptor afd = getAssets().openFd(MUSIC_ASSET);
                player = new MediaPlayer();
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The asset descriptor is closed once the player has been handed its offset and
                // length range.
                afd.close();
                player.setLooping(true);
                player.prepare();
            }
            // When several screens send play in a row, a player that is already running is left
            // alone.
            if (!player.isPlaying()) {
                player.start();
            }
        } catch (IOException | IllegalStateException e) {
            Log.e(TAG, "music can't be played", e);
            // A failed setup or start drops the half-made player, so the next play command builds
            // it again from scratch.
            release();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
