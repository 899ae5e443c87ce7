/*
 * Drives the whole editor through its real buttons and dialogs and checks the results by counting
 * exact-colour pixels in rectangles around the drawn lines. Two test doubles answer for phone
 * services. ScannerShadow reports a fixed content uri for a scanned file, and MediaProvider,
 * registered under the MediaStore authority, maps every image uri to one file path. Saved files
 * are looked up in the public Pictures folder named after the app. Each test starts its own editor
 * through startEditor.
 */
package com.Brarevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.Brarevio.Util.GraffitiView;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class EditorTest extends AppTestBase {

    /**
     * The uri ScannerShadow reports; the share test expects it as the shared stream.
     */
    private static final Uri SCANNED = Uri.parse("content://media/external/images/media/7");

    /** The host's media scanner, as a phone's: it reports a content uri for the scanned file. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // The callback runs at once with the first path, so the share code goes on within the
            // same click.
            callback.onScanCompleted(paths[0], SCANNED);
        }
    }

    /** The phone's MediaStore: every image uri names the one file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered; every query answers with it.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with a single value fits a one-column projection such as the DATA column
            // that getPathFromImageMedia asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File savedPicture() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
        File[] files = folder.listFiles();
        // Exactly one file also shows that the action saved only once.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void sprayPaintsRedDotsAlongTheDrag() {
        GraffitiView canvas = canvas(startEditor());
        // The editor starts in red spray, so a plain drag along y 100 sprays red.
        drag(canvas, 60, 100, 260, 100);
        Bitmap picture = screen(canvas);
        // The 200 by 120 band around the line must hold more than 500 red pixels but fewer than
        // half its 24000, since spray is scattered rather than solid.
        int red = count(picture, Color.RED, 60, 40, 260, 160);
        assertTrue(red > 500);
        assertTrue(red < 200 * 120 / 2);
        // Nothing red lands 70 px or more below the line.
        assertEquals(0, count(picture, Color.RED, 0, 170, canvas.getWidth(), canvas.getHeight()));
    }

    @Test
    public void brushAndSprayOptionsSetWidthAndColour() {
        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        editor.findViewById(R.id.btnSprayOrBrush).performClick();
        // Panel 3 holds the spray and brush options.
        assertEquals(3, displayedPanel(editor));
        editor.findViewById(R.id.btnBrushOpt).performClick();
        View options = ShadowDialog.getLatestDialog().findViewById(R.id.buttonRed).getRootView();
        // The red mark starts visible and moves to whichever colour is chosen.
        assertEquals(View.VISIBLE, options.findViewWithTag("redMark").getVisibility());
        options.findViewById(R.id.buttonBlue).performClick();
        assertEquals(View.GONE, options.findViewWithTag("redMark").getVisibility());
        assertEquals(View.VISIBLE, options.findViewWithTag("blueMark").getVisibility());
        // pickTool reopens the brush dialog and commits thickness 10 in blue.
        pickTool(editor, R.id.btnBrushOpt, 10, R.id.buttonBlue);

        drag(canvas, 60, 100, 260, 100);
        Bitmap picture = screen(canvas);
        // All 200 * 25 = 5000 pixels between y 88 and 112 are exact blue, so the stroke is solid;
        // 18 px below the line is still white.
        assertEquals(200 * 25, count(picture, Color.BLUE, 60, 88, 260, 113));
        assertEquals(Color.WHITE, picture.getPixel(160, 118));

        // Spray is reconfigured in green and checked along y 200 the same way: scattered inside
        // the band, none from y 236 down.
        pickTool(editor, R.id.btnSprayOpt, 10, R.id.buttonGreen);
        drag(canvas, 60, 200, 260, 200);
        picture = screen(canvas);
        int green = count(picture, Color.GREEN, 60, 170, 260, 231);
        assertTrue(green > 500 && green < 200 * 60 / 2);
        assertEquals(0, count(picture, Color.GREEN, 60, 236, 260, 260));
    }

    @Test
    public void eraserClearsThePaintingUntilConfirmOrBack() {
        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        // Thickness 0 in black; two lines are drawn so one can be erased while the other is kept.
        pickTool(editor, R.id.btnBrushOpt, 0, R.id.buttonBlack);
        drag(canvas, 60, 100, 260, 100);
        drag(canvas, 60, 200, 260, 200);

        editor.findViewById(R.id.btnEraser).performClick();
        assertEquals(2, displayedPanel(editor));
        // The eraser panel has no cancel button; confirm and back are the ways out.
        assertEquals(View.GONE, editor.findViewById(R.id.btnCancel).getVisibility());
        drag(canvas, 60, 100, 260, 100);
        Bitmap picture = screen(canvas);
        // Erasing along y 100 clears that line's middle while the line at y 200 stays black.
        assertEquals(0, count(picture, Color.BLACK, 70, 80, 250, 120));
        assertEquals(Color.BLACK, picture.getPixel(160, 200));

        // Confirm returns to panel 0, and the next drag paints black again where the eraser had
        // cleared.
        editor.findViewById(R.id.btnConfirm).performClick();
        assertEquals(0, displayedPanel(editor));
        drag(canvas, 60, 100, 260, 100);
        assertEquals(Color.BLACK, screen(canvas).getPixel(160, 100));

        editor.findViewById(R.id.btnEraser).performClick();
        // Back from the eraser panel also turns eraser mode off, so the drag at y 150 paints.
        editor.onBackPressed();
        assertEquals(0, displayedPanel(editor));
        assertFalse(canvas.getEraserModeStatus());
        drag(canvas, 60, 150, 260, 150);
        assertEquals(Color.BLACK, screen(canvas).getPixel(160, 150));
    }

    private static void enterText(GraffitiActivity editor, String text) {
        editor.findViewById(R.id.btnAddText).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(text);
        // The text dialog's OK button shares the id buttonSaveThickness.
        dialog.findViewById(R.id.buttonSaveThickness).performClick();
    }

    @Test
    public void textStandsWhereTheFingerLifts() {
        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        enterText(editor, "HI");
        // Down at (20,60), a move to (60,150) and a lift at (100,150): only the lift point keeps
        // the text.
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 60);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 150);
        touch(canvas, MotionEvent.ACTION_UP, 100, 150);
        Bitmap picture = screen(canvas);
        // The text sits on its baseline at y 150, so its red glyphs lie above it, right of x 100.
        assertTrue(count(picture, Color.RED, 100, 120, 160, 150) > 100);
        assertEquals(0, count(picture, Color.RED, 0, 155, canvas.getWidth(), canvas.getHeight()));
        // Nothing red above y 90, so the preview shown at (20,60) left no mark.
        assertEquals(0, count(picture, Color.RED, 0, 0, canvas.getWidth(), 90));

        // Three spaces: a blank entry leaves spray mode on, so the tap at (100,250) sprays red
        // around that point.
        enterText(editor, "   ");
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 250);
        touch(canvas, MotionEvent.ACTION_UP, 100, 250);
        assertTrue("a blank text leaves the spray on", count(screen(canvas), Color.RED, 60, 255, 140, 290) > 0);
    }

    @Test
    public void saveWritesTheCanvasAsJpegIntoPictures() throws IOException {
        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        // Red brush at thickness 20, wide enough for the pixel at (160,100) to stay red after JPEG
        // compression.
        pickTool(editor, R.id.btnBrushOpt, 20, R.id.buttonRed);
        drag(canvas, 60, 100, 260, 100);
        editor.findViewById(R.id.btnSaveToGallery).performClick();

        File file = savedPicture();
        assertTrue(file.getName().endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(canvas.getWidth(), saved.getWidth());
        assertEquals(canvas.getHeight(), saved.getHeight());
        // A tolerance of 30 per channel allows for JPEG compression; y 200 stays white.
        assertTrue(nearly(saved.getPixel(160, 100), Color.RED, 30));
        assertTrue(nearly(saved.getPixel(160, 200), Color.WHITE, 30));
        // The default scanner shadow records the saved file as the only path it scanned.
        assertEquals(Set.of(file.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        // The toast names the saved file as folder/name.
        assertEquals(editor.getString(R.string.image_was_saved_message,
                file.getParentFile().getName() + "/" + file.getName()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ScannerShadow.class)
    public void shareSavesThenOffersTheScannedPicture() {
        GraffitiActivity editor = startEditor();
        editor.findViewById(R.id.btnShare).performClick();
        // Share saves first, and the file has content even with nothing painted.
        assertTrue(savedPicture().length() > 0);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The shared stream is the scanner's content uri, not the file path.
        assertEquals(SCANNED, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void galleryPictureBecomesTheBackground() throws IOException {
        // A 40x30 solid green PNG in the cache stands for the picked photo.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap green = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaProvider.path = photo.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        // A red stroke is drawn before the background is swapped.
        drag(canvas, 60, 100, 260, 100);
        editor.findViewById(R.id.btnSelectBackImgFrom).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGallery).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Any id works in the result uri, since MediaProvider ignores the uri.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(pick.getData(), "3")));

        Bitmap picture = screen(canvas);
        // A pixel near the bottom-left corner is green, so the 40x30 photo was stretched over the
        // whole view.
        assertEquals(Color.GREEN, picture.getPixel(5, canvas.getHeight() - 5));
        // The earlier painting still lies over the new background.
        assertTrue(count(picture, Color.RED, 60, 60, 260, 140) > 500);
    }

    @Test
    public void backUnwindsThePanelsThenAsksBeforeLeaving() {
        GraffitiActivity editor = startEditor();
        // Each of the three panels closes with a single back press.
        for (int button : new int[]{R.id.btnSelectSticker, R.id.btnSprayOrBrush, R.id.btnEraser}) {
            editor.findViewById(button).performClick();
            assertTrue(displayedPanel(editor) != 0);
            editor.onBackPressed();
            assertEquals(0, displayedPanel(editor));
        }
        assertFalse(editor.isFinishing());
        // Back on panel 0 asks first; the positive button confirms, and the idle runs the work
        // that click posted before finishing is checked.
        editor.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(editor.isFinishing());
    }
}
