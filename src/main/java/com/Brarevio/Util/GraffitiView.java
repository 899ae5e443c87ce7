/*
 * Keeps the user's painting in an off-screen ARGB bitmap sized to the view and lays it over a
 * white fill or a stretched background on every draw. Saving lays it out the same way into a new
 * bitmap. Touches go first to a pending sticker, then to pending text, then to eraser, brush or
 * spray, which paint into the layer through layerCanvas. Brush and spray share the colour and the
 * optional tiled pattern through applyInk, while the text paint takes the colour and radius at
 * each touch. Nothing paints until onSizeChanged has created the layer.
 */
package com.Brarevio.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * The editor's canvas: a background (white until one is set) under a painting layer that spray,
 * brush, eraser, text and stickers draw on.
 */
public class GraffitiView extends View {

    private static final String TAG = GraffitiView.class.getSimpleName();

    /**
     * Picks the angle and distance of every spray dot.
     */
    private final Random random = new Random();
    private final Paint brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Built without anti-aliasing, unlike the brush, eraser and text paints, so each spray dot
     * lands as solid pixels of the ink.
     */
    private final Paint sprayPaint = new Paint();
    private final Paint eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused destination for stretching the background, so drawing allocates no rectangle.
     */
    private final Rect viewRect = new Rect();

    /**
     * Transparent wherever nothing is painted, so the background shows through; layerCanvas is the
     * canvas that draws into it.
     */
    private Bitmap layer;
    private Canvas layerCanvas;
    private Bitmap background;
    private Bitmap sticker;
    /**
     * Top-left corner of the pending sticker in view pixels.
     */
    private float stickerX, stickerY;
    private BitmapShader pattern;
    /**
     * When true, brush and spray use the flat colour even if a pattern is loaded.
     */
    private boolean withoutPattern;
    private String text;
    /**
     * True while no text waits to be placed; false sends touches to placeText.
     */
    private boolean withoutTextSet;
    /**
     * Whether onDraw shows the text preview under the finger.
     */
    private boolean textTouching;
    private float textX, textY;

    private boolean sprayMode, brushMode, eraserMode;
    private int color;
    /**
     * Both stay 0 until setDrawStepAndRadius is called.
     */
    private int step, radius;
    private int screenHeight;

    /** The last touch point, and where the last stroke segment or spray burst ended. */
    private float lastX, lastY, strokeX, strokeY;

    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint paint : new Paint[]{brushPaint, eraserPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        // CLEAR turns the covered layer pixels transparent, so the background shows again there;
        // the background bitmap itself is never changed.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        sprayPaint.setStrokeWidth(2);
        sprayPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    /**
     * A fresh canvas: white, an empty painting layer, spray mode in red, no pattern, text or
     * sticker.
     */
    public void setAllForLevel() {
        background = null;
        sticker = null;
        pattern = null;
        text = null;
        withoutTextSet = true;
        textTouching = false;
        sprayMode = true;
        brushMode = false;
        eraserMode = false;
        // setColor also switches the pattern off and reapplies the ink.
        setColor(Color.RED);
        // The layer is wiped in place, so its size still matches the view; before the first layout
        // there is no layer to wipe.
        if (layer != null) {
            layer.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * @param step   distance in px between spray bursts along the finger's path
     * @param radius the spray's circle, and the stroke width of brush and eraser
     */
    public void setDrawStepAndRadius(int step, int radius) {
        this.step = step;
        this.radius = radius;
        brushPaint.setStrokeWidth(radius);
        eraserPaint.setStrokeWidth(radius);
    }

    public void setSprayMode(boolean sprayMode) {
        this.sprayMode = sprayMode;
    }

    public void setBrushMode(boolean brushMode) {
        this.brushMode = brushMode;
    }

    public void setEraserMode(boolean eraserMode) {
        this.eraserMode = eraserMode;
    }

    public boolean getEraserModeStatus() {
        return eraserMode;
    }

    /**
     * The colour of spray, brush and text; it turns the pattern off.
     */
    public void setColor(int color) {
        this.color = color;
        setWithoutPattern(true);
    }

    public void setNewPattern(String assetPath) {
        // A failed read keeps the previous pattern. Loading a tile does not switch it on; it shows
        // only after setWithoutPattern(false).
        Bitmap tile = readAsset(assetPath);
        if (tile != null) {
            pattern = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        applyInk();
    }

    public void setWithoutPattern(boolean withoutPattern) {
        this.withoutPattern = withoutPattern;
        applyInk();
    }

    private void applyInk() {
        for (Paint paint : new Paint[]{brushPaint, sprayPaint}) {
            paint.setColor(color);
            // With a shader set, the paint draws the tile's pixels rather than the flat colour.
            paint.setShader(withoutPattern ? null : pattern);
        }
    }

    public void setUpTextParam(String text) {
        this.text = text;
    }

    /**
     * false puts the text on the canvas at the next touch.
     */
    public void setWithoutTextSet(boolean withoutTextSet) {
        this.withoutTextSet = withoutTextSet;
    }

    /**
     * The asset image becomes a pending sticker, centred over the canvas, until confirm or cancel.
     */
    public void addLayerFromAsset(String assetPath) {
        sticker = readAsset(assetPath);
        if (sticker != null) {
            // Centred from the view's current size: a 100 px wide sticker on a 480 px wide view
            // starts at x = (480 - 100) / 2 = 190.
            stickerX = (getWidth() - sticker.getWidth()) / 2f;
            stickerY = (getHeight() - sticker.getHeight()) / 2f;
        }
        invalidate();
    }

    public void confirm() {
        if (sticker != null && layerCanvas != null) {
            // Stamping into the layer makes the sticker part of the painting, so saving includes
            // it and the eraser can clear it.
            layerCanvas.drawBitmap(sticker, stickerX, stickerY, bitmapPaint);
        }
        // The pending sticker is dropped whether or not it was stamped.
        cancel();
    }

    public void cancel() {
        sticker = null;
        invalidate();
    }

    public void setBackgroundImageAssets(String assetPath) {
        useBackground(readAsset(assetPath));
    }

    public void setBackgroundImageGallery(String filePath) {
        useBackground(BitmapFactory.decodeFile(filePath));
    }

    private void useBackground(Bitmap image) {
        // A failed decode gives null and keeps the previous background.
        if (image != null) {
            background = image;
            invalidate();
        }
    }

    private Bitmap readAsset(String assetPath) {
        // decodeStream returns null on unreadable image data, which callers treat like a failed
        // read; the stream is closed either way.
        try (InputStream in = getContext().getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "can't read " + assetPath, e);
            return null;
        }
    }

    /**
     * Writes the background and the painting into the file; true when it was written.
     */
    public boolean saveImage(File file, Bitmap.CompressFormat format) {
        if (layer == null) {
            return false;
        }
        // The saved picture has the layer's size, which matches the view after the last
        // onSizeChanged.
        Bitmap picture = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            // compress reports false when the encoder fails; quality 100 is ignored by PNG.
            return picture.compress(format, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + file, e);
            return false;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size is skipped. The old painting is copied at the top-left, so shrinking crops
        // it and growing leaves transparent margins.
        if (w > 0 && h > 0) {
            Bitmap old = layer;
            layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
            if (old != null) {
                layerCanvas.drawBitmap(old, 0, 0, null);
            }
        }
    }

    private void drawPicture(Canvas canvas) {
        if (background == null) {
            canvas.drawColor(Color.WHITE);
        } else {
            // The background is stretched to the whole view without keeping its aspect ratio: a
            // 40x30 image covers every pixel of the canvas.
            viewRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(background, null, viewRect, bitmapPaint);
        }
        if (layer != null) {
            // Drawn after the background so the paint lies on top of it.
            canvas.drawBitmap(layer, 0, 0, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawPicture(canvas);
        // The sticker and the text preview are drawn on screen only; saveImage leaves them out
        // until they are stamped.
        if (sticker != null) {
            canvas.drawBitmap(sticker, stickerX, stickerY, bitmapPaint);
        }
        if (textTouching) {
            canvas.drawText(text, textX, textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        int action = event.getActionMasked();
        // A sticker moves by the change from the previous touch: a move from (100,100) to (110,95)
        // shifts it by (10,-5). DOWN only records its point, so the first MOVE measures from where
        // the finger landed.
        if (sticker != null) {
            if (action == MotionEvent.ACTION_MOVE) {
                stickerX += x - lastX;
                stickerY += y - lastY;
            }
        } else if (!withoutTextSet) {
            placeText(action, x, y);
        } else if (layerCanvas != null) {
            if (eraserMode) {
                stroke(action, x, y, eraserPaint);
            } else if (brushMode) {
                stroke(action, x, y, brushPaint);
            } else if (sprayMode) {
                spray(action, x, y);
            }
        }
        // Updated after routing, so sticker and stroke code still see the previous point in lastX
        // and lastY.
        lastX = x;
        lastY = y;
        invalidate();
        // Returning true keeps the view receiving the rest of the gesture after DOWN.
        return true;
    }

    /**
     * The text follows the finger and is painted in where it lifts.
     */
    private void placeText(int action, float x, float y) {
        // The colour and size are read at every touch, so changes made between text entries apply;
        // the radius doubles as the text size.
        textPaint.setColor(color);
        textPaint.setTextSize(radius);
        textPaint.setTypeface(TypefaceTools.getTypeface());
        textX = x;
        textY = y;
        // The preview shows only while the finger is down or moving; UP or CANCEL hides it.
        textTouching = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        if (action == MotionEvent.ACTION_UP && layerCanvas != null) {
            layerCanvas.drawText(text, x, y, textPaint);
            // One placement per entry; later touches paint again.
            withoutTextSet = true;
        }
    }

    /**
     * A smooth stroke: quadratic curves through the midpoints of the touch points.
     */
    private void stroke(int action, float x, float y, Paint paint) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // DOWN leaves a dot, so a tap without moving still marks the layer.
                layerCanvas.drawPoint(x, y, paint);
                strokeX = x;
                strokeY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Touch points become control points and their midpoints become the curve ends, so
                // segments join smoothly. From (0,0) with a move to (10,0), the curve runs from
                // (0,0) to (5,0); a move to (20,10) then curves from (5,0) past (10,0) to (15,5).
                float midX = (lastX + x) / 2, midY = (lastY + y) / 2;
                Path path = new Path();
                path.moveTo(strokeX, strokeY);
                path.quadTo(lastX, lastY, midX, midY);
                layerCanvas.drawPath(path, paint);
                strokeX = midX;
                strokeY = midY;
                break;
            case MotionEvent.ACTION_UP:
                // Closes the gap from the last midpoint to where the finger lifted.
                layerCanvas.drawLine(strokeX, strokeY, x, y, paint);
                break;
            default:
                break;
        }
    }

    /**
     * A burst where the finger lands, then one every step px along its path.
     */
    private void spray(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            strokeX = x;
            strokeY = y;
            sprayBurst(x, y);
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            // Bursts advance in whole steps from the last burst. With step 5, a last burst at x 60
            // and the finger at x 73, the distance is 13, two bursts land at 65 and 70, and the 3
            // px remainder carries into the next move.
            float distance = (float) Math.hypot(x - strokeX, y - strokeY);
            int bursts = (int) (distance / step);
            float stepX = (x - strokeX) / distance * step, stepY = (y - strokeY) / distance * step;
            for (int i = 0; i < bursts; i++) {
                strokeX += stepX;
                strokeY += stepY;
                sprayBurst(strokeX, strokeY);
            }
        }
    }

    /**
     * Random dots inside the radius around the point.
     */
    private void sprayBurst(float centerX, float centerY) {
        // Two floats per dot, so there is one dot per pixel of radius: radius 10 gives 10 dots.
        float[] points = new float[radius * 2];
        for (int i = 0; i < points.length; i += 2) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // The square root spreads dots evenly over the disc's area instead of crowding them at
            // the centre.
            double distance = radius * Math.sqrt(random.nextDouble());
            points[i] = (float) (centerX + distance * Math.cos(angle));
            points[i + 1] = (float) (centerY + distance * Math.sin(angle));
        }
        layerCanvas.drawPoints(points, sprayPaint);
    }
}
