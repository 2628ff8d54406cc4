package photoeditor.fishlens.Share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import photoeditor.fishlens.util.Vec2;

/**
 * Pinch and drag zoom of ShareView's preview. The zoom is a scale of at least 1 and the center
 * of the shown part, both in preview image pixels; the shown part always lies inside the image.
 */
public class TouchController {
    private static final float MAX_SCALE = 8.0f;
    // Released below this scale, the zoom ends.
    private static final float END_SCALE = 1.05f;

    public boolean transforming = false;
    public boolean useSourceBitmap = false;
    private View view;
    private ImageFitter fitter;
    private Listener listener;
    private int imageWidth;
    private int imageHeight;
    private float scale = 1.0f;
    private final Vec2 center = new Vec2();
    private final RectF sourceRect = new RectF();
    private final Rect bitmapRect = new Rect();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Vec2 lastFocus = new Vec2();
    private float lastSpan = 0;

    public TouchController() {
    }

    /**
     * Binds to a new layout of the image and resets the zoom.
     */
    public void attach(View view, int imageWidth, int imageHeight, ImageFitter fitter) {
        this.view = view;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.fitter = fitter;
        scale = 1.0f;
        center.set(imageWidth / 2.0f, imageHeight / 2.0f);
        transforming = false;
        updateSourceRect();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Draws the zoomed part of bitmap onto visibleRect. bitmap is the preview or a larger copy
     * of it, so the part is scaled from preview pixels to bitmap pixels.
     */
    public void draw(Bitmap bitmap, Canvas canvas, RectF drawRect, RectF visibleRect) {
        float kx = (float) bitmap.getWidth() / imageWidth;
        float ky = (float) bitmap.getHeight() / imageHeight;
        bitmapRect.set(Math.round(sourceRect.left * kx), Math.round(sourceRect.top * ky),
                Math.round(sourceRect.right * kx), Math.round(sourceRect.bottom * ky));
        canvas.drawBitmap(bitmap, bitmapRect, visibleRect, paint);
    }

    /**
     * Two fingers zoom about their midpoint and move with it; one finger drags while zoomed.
     * Always true, so the whole gesture keeps coming.
     */
    public boolean handleTouch(MotionEvent event, ImageFitter fitter) {
        this.fitter = fitter;
        int action = event.getActionMasked();
        // A lifting finger takes no part in the focus and span of the fingers that stay.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        Vec2 focus = new Vec2();
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                focus.add(event.getX(i), event.getY(i));
                count++;
            }
        }
        focus.divide(count);
        // The span is the mean distance of the fingers from their midpoint.
        float span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                span += focus.distance(new Vec2(event.getX(i), event.getY(i))) / count;
            }
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (count >= 2 && lastSpan > 0) {
                transforming = true;
                moveFocus(lastFocus, focus, Math.max(1.0f, Math.min(MAX_SCALE, scale * span / lastSpan)));
                changed();
            } else if (count == 1 && transforming) {
                moveFocus(lastFocus, focus, scale);
                changed();
            }
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && transforming && scale < END_SCALE) {
            scale = 1.0f;
            transforming = false;
            changed();
        }
        lastFocus = focus;
        lastSpan = span;
        return true;
    }

    /**
     * The image point under from at the current scale comes to lie under to at newScale.
     */
    private void moveFocus(Vec2 from, Vec2 to, float newScale) {
        Vec2 before = fraction(from);
        Vec2 after = fraction(to);
        center.x += (before.x - 0.5f) * imageWidth / scale - (after.x - 0.5f) * imageWidth / newScale;
        center.y += (before.y - 0.5f) * imageHeight / scale - (after.y - 0.5f) * imageHeight / newScale;
        scale = newScale;
    }

    /**
     * Where a view point lies across the drawn image: 0 at its left or top edge, 1 at the other.
     */
    private Vec2 fraction(Vec2 viewPoint) {
        Vec2 local = fitter.transform.toLocal(viewPoint);
        return new Vec2(local.x / fitter.scaledWidth, local.y / fitter.scaledHeight);
    }

    /**
     * Recomputes the shown part from scale and center, clamped inside the image, and takes the
     * clamped center back.
     */
    private void updateSourceRect() {
        float halfWidth = imageWidth / scale / 2;
        float halfHeight = imageHeight / scale / 2;
        sourceRect.set(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight);
        fitter.clampToBounds(sourceRect, new Vec2());
        center.set(sourceRect.centerX(), sourceRect.centerY());
        // Past one screen pixel per preview pixel, the full-resolution bitmap shows more detail.
        useSourceBitmap = scale * fitter.scaledWidth > imageWidth;
    }

    private void changed() {
        updateSourceRect();
        if (listener != null) {
            listener.onAction();
        }
        view.invalidate();
    }

    public interface Listener {
        void onAction();
    }
}
