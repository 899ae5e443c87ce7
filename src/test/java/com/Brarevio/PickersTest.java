/*
 * Robolectric tests of the editor's three pickers (sticker packs, patterns and walls). In each
 * test a picker is opened from GraffitiActivity, built from the intent the editor started, clicked
 * or backed out of, and its result is handed back by hand, because Robolectric records started
 * activities but does not run them. Outcomes are checked on the rendered canvas pixels and on
 * which panel the editor shows. The AssetFolders shadow reshapes asset listings for every test in
 * the class, so that each pack folder appears as a single entry.
 */
package com.Brarevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.Brarevio.Util.GraffitiView;
import com.awesomephotoworld.GraffitiTShirtDesigner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Config(shadows = PickersTest.AssetFolders.class)
public class PickersTest extends AppTestBase {

    /**
     * The host's AssetManager.list names every file below the folder with its subpath; Android's
     * names the folder's own entries, so the sticker packs come as folders.
     */
    @Implements(AssetManager.class)
    public static class AssetFolders extends ShadowArscAssetManager14 {
        /**
         * Keeps only the first path segment of each name the host lists, and the LinkedHashSet
         * drops repeats while keeping first-seen order. For example, pack1/a.png, pack1/b.png and
         * pack2/c.png become pack1 and pack2.
         */
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            Set<String> names = new LinkedHashSet<>();
            for (String name : ShadowArscAssetManager14.nativeList(ptr, path)) {
                names.add(name.split("/")[0]);
            }
            return names.toArray(new String[0]);
        }
    }

    /**
     * These are the colours the tests expect: CIRCLE where the first sticker of the first pack is
     * drawn, and WALL_2 near the canvas corner once the second wall is picked.
     */
    private static final int CIRCLE = 0xFFFF6F00;
    private static final int WALL_2 = 0xFFF4E1B0;

    /** The picker that the editor started, built from its intent and shown. */
    private static Activity openPicker(GraffitiActivity editor, Class<? extends Activity> expected) {
        // Peeks at the for-result start rather than taking it, so returnToEditor can still take it
        // later and answer with its request code.
        Intent intent = shadowOf(editor).peekNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(expected, intent).setup().get();
        // Runs anything the picker posted during setup before the test reads its grid.
        idle(0);
        return picker;
    }

    private static GridView grid(Activity picker) {
        GridView grid = picker.findViewById(R.id.grid_images_view);
        // The pickers use different grid ids, so this falls back to gridView when grid_images_view
        // is absent.
        return grid != null ? grid : picker.findViewById(R.id.gridView);
    }

    /** The picker's result handed back to the editor, as Android does when it closes. */
    private static void returnToEditor(GraffitiActivity editor, Activity picker) {
        assertTrue(picker.isFinishing());
        ShadowActivity closed = shadowOf(picker);
        // Takes the started intent off the queue and delivers the picker's result code and data
        // against it, so the editor's onActivityResult sees the request code it used.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent,
                closed.getResultCode(), closed.getResultIntent());
    }

    private static Activity pickAndReturn(GraffitiActivity editor, Class<? extends Activity> pickerClass, int item) {
        Activity picker = openPicker(editor, pickerClass);
        GridView grid = grid(picker);
        grid.performItemClick(grid.getAdapter().getView(item, null, grid), item, item);
        returnToEditor(editor, picker);
        return picker;
    }

    /**
     * Returns the pixel at the canvas centre shifted by dx and dy; for example, dx 60 on a
     * 320-wide canvas reads x = 220.
     */
    private static int centre(GraffitiView canvas, int dx, int dy) {
        return screen(canvas).getPixel(canvas.getWidth() / 2 + dx, canvas.getHeight() / 2 + dy);
    }

    @Test
    public void stickerIsPendingUntilConfirmedOrCancelled() {
        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        editor.findViewById(R.id.btnSelectSticker).performClick();
        // The sticker button opens panel 1, with one child per pack folder (two here).
        assertEquals(1, displayedPanel(editor));
        LinearLayout packs = editor.findViewById(R.id.add_image_layout);
        assertEquals(2, packs.getChildCount());

        packs.getChildAt(0).performClick();
        // The first pack's grid holds two stickers. Picking one switches to panel 2 and draws the
        // sticker at the centre while it is still pending.
        assertEquals(2, grid(pickAndReturn(editor, GridActivity.class, 0)).getAdapter().getCount());
        assertEquals(2, displayedPanel(editor));
        assertEquals(CIRCLE, centre(canvas, 0, 0));
        // Cancel discards the pending sticker and returns to panel 1, leaving the centre white.
        editor.findViewById(R.id.btnCancel).performClick();
        assertEquals(1, displayedPanel(editor));
        assertEquals(Color.WHITE, centre(canvas, 0, 0));

        packs.getChildAt(0).performClick();
        pickAndReturn(editor, GridActivity.class, 0);
        float x = canvas.getWidth() / 2f, y = canvas.getHeight() / 2f;
        // Dragging moves the pending sticker 60 pixels right, so after confirm it is found at +60
        // and the spot at -40 is white.
        touch(canvas, MotionEvent.ACTION_DOWN, x, y);
        touch(canvas, MotionEvent.ACTION_MOVE, x + 60, y);
        touch(canvas, MotionEvent.ACTION_UP, x + 60, y);
        editor.findViewById(R.id.btnConfirm).performClick();
        assertEquals(0, displayedPanel(editor));
        assertEquals(CIRCLE, centre(canvas, 60, 0));
        assertEquals(Color.WHITE, centre(canvas, -40, 0));
        // A later stroke away from the sticker must leave the confirmed sticker drawn.
        drag(canvas, 10, 10, 20, 10);
        assertEquals("painting goes on over the sticker", CIRCLE, centre(canvas, 60, 0));
    }

    @Test
    public void stickerPickerWithoutPackSaysSorryAndCloses() {
        // An empty intent names no pack, so create alone must show the sorry toast and finish.
        Activity picker = Robolectric.buildActivity(GridActivity.class, new Intent()).create().get();
        assertEquals(picker.getString(R.string.something_went_wrong_sorry_message), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void patternFillsTheStrokes() {
        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        editor.findViewById(R.id.btnSelectPattern).performClick();
        assertEquals(3, grid(pickAndReturn(editor, PatternGalleryActivity.class, 0)).getAdapter().getCount());

        drag(canvas, 60, 100, 260, 100);
        Bitmap picture = screen(canvas);
        // There is no red anywhere: unlike the plain red strokes in the other tests, this stroke
        // is drawn with the first of the three patterns.
        assertEquals(0, count(picture, Color.RED, 0, 0, canvas.getWidth(), canvas.getHeight()));
        // Both pattern colours must appear in the box around the stroke, in more than 200 and more
        // than 50 pixels.
        assertTrue(count(picture, 0xFF1B5E20, 60, 60, 260, 140) > 200);
        assertTrue(count(picture, 0xFFFFEB3B, 60, 60, 260, 140) > 50);
    }

    @Test
    public void wallFillsTheCanvasBehindThePainting() {
        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        drag(canvas, 60, 100, 260, 100);
        editor.findViewById(R.id.btnSelectBackImgFrom).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonWalls).performClick();
        // The wall is chosen through the dialog's buttonWalls button, and the second of three
        // walls is picked after the stroke already exists.
        assertEquals(3, grid(pickAndReturn(editor, BackgroundGalleryActivity.class, 1)).getAdapter().getCount());

        Bitmap picture = screen(canvas);
        // A pixel near the bottom-left corner, away from the stroke, shows the wall within
        // nearly's tolerance of 8, while the red stroke stays visible above it.
        assertTrue(nearly(picture.getPixel(5, canvas.getHeight() - 5), WALL_2, 8));
        assertTrue(count(picture, Color.RED, 60, 60, 260, 140) > 500);
    }

    @Test
    public void pickedWallOutlivesTheLaunchBackground() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), GraffitiActivity.class)
                .putExtra("asset", "backgrounds/pic01.jpg");
        ActivityController<GraffitiActivity> controller = Robolectric.buildActivity(GraffitiActivity.class, launch).setup();
        GraffitiActivity editor = controller.get();
        editor.findViewById(R.id.btnSelectBackImgFrom).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonWalls).performClick();
        // The editor is stopped before the result arrives, as it is while the picker covers it,
        // and the result is delivered before restart and resume.
        controller.pause().stop();
        pickAndReturn(editor, BackgroundGalleryActivity.class, 1);
        controller.restart().resume();

        GraffitiView canvas = canvas(editor);
        // The picked wall, not the launch asset, must still show after resume.
        assertTrue(nearly(screen(canvas).getPixel(5, canvas.getHeight() - 5), WALL_2, 8));
    }

    @Test
    public void backOnAPickerChangesNothing() {
        GraffitiActivity editor = startEditor();
        GraffitiView canvas = canvas(editor);
        editor.findViewById(R.id.btnSelectSticker).performClick();
        // Opens the second sticker pack, the pattern picker and the wall picker in turn, paired by
        // index with the classes in pickers.
        Runnable[] openers = {
            () -> ((LinearLayout) editor.findViewById(R.id.add_image_layout)).getChildAt(1).performClick(),
            () -> editor.findViewById(R.id.btnSelectPattern).performClick(),
            () -> {
                editor.findViewById(R.id.btnSelectBackImgFrom).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.buttonWalls).performClick();
            }};
        List<Class<? extends Activity>> pickers = List.of(GridActivity.class, PatternGalleryActivity.class,
                BackgroundGalleryActivity.class);
        for (int i = 0; i < openers.length; i++) {
            openers[i].run();
            Activity picker = openPicker(editor, pickers.get(i));
            // Backing out must leave RESULT_CANCELED, and that result is still delivered to the
            // editor.
            picker.onBackPressed();
            idle(0);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
            returnToEditor(editor, picker);
        }
        // After all three cancels the editor still shows the sticker panel, the stroke is plain
        // red and the corner plain white, so nothing was applied.
        assertEquals(1, displayedPanel(editor));
        drag(canvas, 60, 100, 260, 100);
        Bitmap picture = screen(canvas);
        assertTrue(count(picture, Color.RED, 60, 60, 260, 140) > 500);
        assertEquals(Color.WHITE, picture.getPixel(5, canvas.getHeight() - 5));
    }
}
