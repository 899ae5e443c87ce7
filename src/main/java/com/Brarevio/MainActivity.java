/*
 * Builds the fullscreen launcher screen: a play button whose background is a frame animation, and
 * a banner placeholder that spans the screen width at a fifth of its height, pinned to the bottom.
 * Each resume reloads the "UDATA" preferences and rebuilds the click sound player from the asset
 * "mfx/spray3.ogg", stopping it when "soundOn" is false. Tapping play starts the sound, sets
 * OPEN_NEXT, and 500 ms later starts the animation and opens GraffitiActivity. Pause and stop send
 * music commands 2 and 3 only while OPEN_NEXT is false. Unlike the gallery screens, a back press
 * does not set it. Destroy drops any pending delayed launch.
 */
package com.Brarevio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.Brarevio.Util.BackMusicService;
import com.Brarevio.Util.GalleryUtil;
import com.Brarevio.Util.TypefaceTools;
import com.am.wrapper.Wrapper;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

import java.io.IOException;

/**
 * Launcher Main Activity containing the start game button
 */
public class MainActivity extends Activity implements View.OnClickListener {


    private ImageButton startGame;
    /**
     * Saved and restored with the instance state under IMAGE_PATH_KEY, so its value survives
     * recreation.
     */
    private String mImagePath = null;
    private SharedPreferences sPref;
    private MediaPlayer clickSound;

    /**
     * The play button's background, cast from the drawable set in onCreate.
     */
    private AnimationDrawable frameAnimation;
    private final Handler handler = new Handler();


    /**
     * This is the same key string as GridActivity.IMAGE_PATH_KEY, since both classes are in
     * com.Brarevio.
     */
    static final String IMAGE_PATH_KEY = MainActivity.class.getPackage().getName() + ".imagePath";
    boolean bound = false;
    /**
     * True after a play tap, so the pause and stop caused by opening the next screen do not send
     * music commands.
     */
    boolean OPEN_NEXT = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        TypefaceTools.initialize(this);

        startGame = (ImageButton) findViewById(R.id.buttonPlay);
        startGame.setOnClickListener(this);

        // The cast below needs spin_animation to be an animation-list drawable. stop() keeps it
        // still until a tap starts it.
        startGame.setBackgroundResource(R.drawable.spin_animation);
        frameAnimation = (AnimationDrawable) startGame.getBackground();
        frameAnimation.stop();

        GalleryUtil.setContext(this);
        LinearLayout bannerPlace = (LinearLayout) findViewById(R.id.bannerPlaceholder);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int mW = metrics.widthPixels;
        int mH = metrics.heightPixels;

        // banner height is a fifth of the screen height
        int bnrSize = Math.round(metrics.heightPixels * 50 / 250);
        Log.d("SCREEN", "mH: " + mH + " mH: "+ mW);
        // On a 1920 px tall screen, bnrSize is 1920*50/250 = 384. The division is integer, so a
        // 1001 px height gives 200 and Math.round changes nothing. The alignment rule takes effect
        // only if the placeholder's parent is a RelativeLayout.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                mW, bnrSize);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerPlace.setLayoutParams(relativeParams);

        Wrapper.getInstance(this).onCreate(this, savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(IMAGE_PATH_KEY, mImagePath);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mImagePath = savedInstanceState.getString(IMAGE_PATH_KEY);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each call releases the previous player, creates a new one and prepares spray3.ogg from
     * assets. On an I/O or state error it only logs, and the player stays unprepared.
     */
    private void manageSound() {
        if (clickSound != null) {
            clickSound.release();
        }
        clickSound = new MediaPlayer();
        if (clickSound.isPlaying() && clickSound != null) {
            clickSound.stop();
        }
        try {
            clickSound.reset();
            // The asset is read by descriptor with its start offset and length, because it sits
            // inside the package file rather than as a standalone file.
            AssetFileDescriptor afd = getAssets().openFd(
                    "mfx/spray3.ogg");
            clickSound.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
            // Prepares synchronously on the UI thread, so the player is ready before a tap can
            // call start().
            clickSound.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        OPEN_NEXT = false;
        // Resets the button animation, which a previous tap may have left running before the next
        // screen opened.
        frameAnimation.stop();
        // Loaded before soundStateCheck, which reads "soundOn" from it.
        sPref = getSharedPreferences("UDATA", MODE_PRIVATE);
        soundStateCheck();
        startService(new Intent(this, BackMusicService.class).putExtra("music", 1));
        Wrapper.getInstance(this).onResume(this);
    }

    @Override
    protected void onPause() {
        Wrapper.getInstance(this).onPause(this);
        // Stops the click sound when leaving. onResume rebuilds the player, so it is usable again
        // after returning.
        if (clickSound != null) {
            clickSound.stop();
        }
        if (!OPEN_NEXT) {
            startService(new Intent(this, BackMusicService.class).putExtra("music", 2));
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Wrapper.getInstance(this).onStop(this);
        if (clickSound != null) {
            clickSound.stop();
        }
        if (!OPEN_NEXT) {
            startService(new Intent(this, BackMusicService.class).putExtra("music", 3));
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Wrapper.getInstance(this).onDestroy(this);
        // Passing null removes every pending callback, including a launch posted less than 500 ms
        // earlier, so it cannot fire after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void soundStateCheck() {
        manageSound();
        // "soundOn" defaults to true when unset. When it is false, the newly prepared player is
        // moved to the stopped state.
        if (!sPref.getBoolean("soundOn", true)) {
            clickSound.stop();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPlay:
                // clickSound is non-null here because onResume, which always precedes a tap,
                // creates it.
                clickSound.start();
                // Set at tap time rather than at launch time, so the pause and stop from opening
                // GraffitiActivity skip the music commands.
                OPEN_NEXT = true;

                // The activity's Handler is made on the UI thread, so run() starts the animation
                // and the activity there after 500 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        frameAnimation.start();
                        Intent intent = new Intent(getApplicationContext(), GraffitiActivity.class);
                        startActivity(intent);
                    }
                }, 500);

                break;

            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Wrapper.getInstance(this).onStart(this);
    }

    @Override
    public void onBackPressed() {
        // OPEN_NEXT stays false here, so leaving by back still sends music commands 2 and 3.
        Wrapper.getInstance(this).onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Wrapper.getInstance(this).onConfigurationChanged(this, newConfig);
    }
}
