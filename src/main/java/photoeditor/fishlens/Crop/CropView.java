package photoeditor.fishlens.Crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the image fitted inside the view and a square crop frame that a finger drags over it.
 * The frame is kept in image pixels and is the largest centered square at first.
 */
public class CropView extends View {
    private Bitmap bitmap = null;
    private final RectF frame = new RectF();
    private final RectF imageRect = new RectF();
    private final RectF frameRect = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();
    private float lastX;
    private float lastY;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x88000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        frame.set(0, 0, side, side);
        frame.offset((bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2);
        invalidate();
    }

    /**
     * The frame in image pixels, inside the image.
     */
    public Rect getCropRect() {
        int side = (int) frame.width();
        int left = Math.max(0, Math.min(Math.round(frame.left), bitmap.getWidth() - side));
        int top = Math.max(0, Math.min(Math.round(frame.top), bitmap.getHeight() - side));
        return new Rect(left, top, left + side, top + side);
    }

    /**
     * Sets imageRect to where the image is drawn, centered at its own aspect ratio, and returns
     * view pixels per image pixel.
     */
    private float fitImage() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float scale = fitImage();
        canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);
        frameRect.set(imageRect.left + frame.left * scale, imageRect.top + frame.top * scale,
                imageRect.left + frame.right * scale, imageRect.top + frame.bottom * scale);
        // Darkens the image around the frame: above, below, left and right of it.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frameRect.top, shadePaint);
        canvas.drawRect(imageRect.left, frameRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frameRect.top, frameRect.left, frameRect.bottom, shadePaint);
        canvas.drawRect(frameRect.right, frameRect.top, imageRect.right, frameRect.bottom, shadePaint);
        canvas.drawRect(frameRect, framePaint);
    }

    /**
     * Moving a finger moves the frame by the same distance on screen, clamped inside the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float scale = fitImage();
            float left = frame.left + (event.getX() - lastX) / scale;
            float top = frame.top + (event.getY() - lastY) / scale;
            frame.offsetTo(Math.max(0, Math.min(left, bitmap.getWidth() - frame.width())),
                    Math.max(0, Math.min(top, bitmap.getHeight() - frame.height())));
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
