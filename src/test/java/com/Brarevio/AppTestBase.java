/*
 * Robolectric base that every editor test extends. It reports media info for any MediaPlayer
 * source, takes the real launcher through Play into GraffitiActivity, and offers helpers to touch
 * the canvas and read its pixels. Posted work on the main looper runs only when idle is called, so
 * the helpers advance it on purpose. The pixel helpers compare exact colours, or colours within a
 * tolerance for compressed files.
 */
package com.Brarevio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.Brarevio.Util.GraffitiView;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * What the tests share: the host's media info, the way from the launcher into the editor, and
 * touches and pixels on the canvas.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void giveMediaInfo() {
        // Every data source is reported as 1000 ms long and ready with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static void idle(long millis) {
        // Moves the looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The launcher, Play, and the editor that it opens, laid out. */
    static GraffitiActivity startEditor() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click only records the next activity intent; the idle lets work posted within 500 ms
        // run before that intent is read.
        launcher.findViewById(R.id.buttonPlay).performClick();
        idle(500);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The editor is built from the launcher's own intent, so any extras reach it.
        GraffitiActivity editor = Robolectric.buildActivity(GraffitiActivity.class, next).setup().get();
        idle(0);
        return editor;
    }

    static int displayedPanel(Activity editor) {
        return ((ViewFlipper) editor.findViewById(R.id.editor_viewflipper)).getDisplayedChild();
    }

    static GraffitiView canvas(Activity editor) {
        return editor.findViewById(R.id.drawView);
    }

    static void touch(View view, int action, float x, float y) {
        // Down and event times are 0 with no meta state, so each event stands on its own.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag along a line, in 5 px moves. */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        // Moves are 5 px apart: a drag from (60,100) to (260,100) is 200 / 5 = 40 moves. A drag
        // shorter than 5 px is just DOWN and UP.
        int moves = (int) (Math.hypot(toX - fromX, toY - fromY) / 5);
        for (int i = 1; i <= moves; i++) {
            touch(view, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / moves, fromY + (toY - fromY) * i / moves);
        }
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    static Bitmap screen(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // view.draw runs onDraw, so a pending sticker or text preview shows in the result.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many pixels in the rectangle have the colour. */
    static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        // Right and bottom are exclusive: (60, 40, 260, 160) covers 200 by 120 pixels.
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /** Whether each channel is within the tolerance, as in a JPEG. */
    static boolean nearly(int color, int expected, int tolerance) {
        // Each channel must differ by strictly less than the tolerance.
        return Math.abs(Color.red(color) - Color.red(expected)) < tolerance
                && Math.abs(Color.green(color) - Color.green(expected)) < tolerance
                && Math.abs(Color.blue(color) - Color.blue(expected)) < tolerance;
    }

    /** Spray or brush options from the editor's panels: thickness slider, a colour, OK. */
    static void pickTool(GraffitiActivity editor, int optionButton, int thickness, int colorButton) {
        editor.findViewById(R.id.btnSprayOrBrush).performClick();
        editor.findViewById(optionButton).performClick();
        // The option button opens a dialog; the latest dialog is the one that button just showed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbarThickness)).setProgress(thickness);
        dialog.findViewById(colorButton).performClick();
        dialog.findViewById(R.id.buttonSaveThickness).performClick();
        // OK also closes the options panel, back to panel 0.
        assertEquals(0, displayedPanel(editor));
    }
}
