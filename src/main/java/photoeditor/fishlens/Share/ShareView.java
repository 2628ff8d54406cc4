/*
 * Draws the current photo preview fitted into a square view, and routes touches to a
 * TouchController that may draw a transformed version while a gesture is active. Static bitmaps
 * are shared with the share screen: updatePreview derives previewBitmap from sourceBitmap, and
 * onDraw redoes the ImageFitter layout only after onSizeChanged has cleared layoutValid. A release
 * near the view's rim, outside a transform gesture, is reported to the registered
 * BackgroundClickListener.
 */
package photoeditor.fishlens.Share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import photoeditor.fishlens.PreviewOverlayView;
import photoeditor.fishlens.util.ScreenUtil;
import photoeditor.fishlens.util.Vec2;

/**
 * Square view that draws previewBitmap fitted inside it. `layoutValid` marks the layout as current
 * for the present size.
 */
public class ShareView extends PreviewOverlayView implements View.OnTouchListener {
    public static Bitmap previewBitmap = null;
    public static Bitmap sourceBitmap = null;
    private ImageFitter fitter = new ImageFitter();
    private TouchController touchController = new TouchController();
    /**
     * Guards layoutValid between onSizeChanged, which clears it, and onDraw, which rebuilds the
     * layout and sets it.
     */
    Object lock = new Object();
    private BackgroundClickListener backgroundClickListener = null;

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.layoutValid = false;
        setOnTouchListener(this);
    }

    public static void clearBitmaps() {
        previewBitmap = null;
        sourceBitmap = null;
    }

    private boolean isNearEdge(float x, float y) {
        // Compares distance from the centre with half the width: in a 1000-pixel view, a point
        // counts as near the edge once it is more than 490 pixels from the centre.
        Vec2 fromCenter = new Vec2(x - this.getWidth() / 2, y - this.getHeight() / 2);
        return fromCenter.length() / (0.5f * this.getWidth()) > 0.98f;
    }

    public static void updatePreview() {
        // Requires sourceBitmap to be set; bitmaps larger than the screen are shrunk so that the
        // bitmap plus 100 pixels fits.
        if (ScreenUtil.screenWidth < sourceBitmap.getWidth() || ScreenUtil.screenHeight < sourceBitmap.getHeight()) {
            // For a 1080x1920 screen and a 4000x3000 bitmap: min(1080/4100, 1920/3100) is about
            // 0.263, giving roughly 1053x790.
            float scale = Math.min(ScreenUtil.screenWidth / (sourceBitmap.getWidth() + 100f), ScreenUtil.screenHeight / (sourceBitmap.getHeight() + 100f));
            previewBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() * scale), (int) (sourceBitmap.getHeight() * scale), false);
        } else {
            try {
                // Bitmaps that already fit share the same object, so later changes to sourceBitmap
                // also show in the preview.
                previewBitmap = sourceBitmap;
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                float scale = ScreenUtil.computeScale(sourceBitmap);
                previewBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (sourceBitmap.getWidth() * scale), (int) (sourceBitmap.getHeight() * scale), false);
            }
        }
    }

    /** The rectangle in which onDraw puts the photo, in this view's pixels. */
    RectF imageRect() {
        return fitter.visibleRect;
    }

    void layoutImage() {
        // The fitter centres previewBitmap in the view, and TouchController gets its size and the
        // same fitter.
        fitter.fit(this.getWidth(), this.getHeight(), previewBitmap.getWidth(), previewBitmap.getHeight());
        touchController.attach(this, previewBitmap.getWidth(), previewBitmap.getHeight(), fitter);
        touchController.setListener(new TouchController.Listener() {
           @Override
           public void onAction() {
           }
        });
   }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fitter != null && touchController != null && previewBitmap != null) {
            synchronized (lock) {
                // The layout is rebuilt lazily on the first draw after a size change, since
                // getWidth and getHeight are only valid by then.
                if (!layoutValid) {
                    layoutImage();
                    layoutValid = true;
                }
            }
            if (touchController.transforming) {
                // During a gesture TouchController draws, using the full source or the preview as
                // its flag selects.
                touchController.draw(touchController.useSourceBitmap ? sourceBitmap : previewBitmap, canvas, fitter.drawRect, fitter.visibleRect);
            } else {
                canvas.drawBitmap(previewBitmap, null, fitter.visibleRect, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        // Shrinks the larger side to the smaller one, so a 1080x1500 measure becomes 1080x1080.
        if (width > height) {
            this.setMeasuredDimension(height, height);
        } else {
            this.setMeasuredDimension(width, width);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        synchronized (lock) {
            // Marks the fit as stale; the invalidate makes onDraw run and rebuild it for the new
            // size.
            layoutValid = false;
            this.invalidate();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a finger lift outside a transform gesture counts as a tap on the background.
        if (event.getAction() == MotionEvent.ACTION_UP && !touchController.transforming
                && isNearEdge(event.getX(), event.getY())
                && backgroundClickListener != null) {
            backgroundClickListener.onClick();
        }
        // Every event still goes to the touch controller, and its return value decides whether the
        // view consumes the event.
        return touchController.handleTouch(event, fitter);
    }

    public void setBackgroundClickListener(BackgroundClickListener listener) {
        this.backgroundClickListener = listener;
    }

    public interface BackgroundClickListener {
        void onClick();
    }
}
