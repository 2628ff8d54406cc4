/*
 * Transparent tap-to-focus overlay drawn over the camera preview. On a finger lift it computes two
 * squares from the same touch point. One is in camera focus coordinates, clamped to -1000..1000,
 * and goes to CameraUtil.setFocusArea. The other is in view pixels and is drawn as an outlined
 * square. onMeasure keeps the view square, so width and height scale the same way.
 */
package photoeditor.fishlens;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import photoeditor.fishlens.util.CameraUtil;
import photoeditor.fishlens.util.Vec2;

//gui layer for adding filter-rectangle for camera focus
public class FirstViewLayer extends View implements View.OnTouchListener {
    
    private Paint focusPaint;
    private Rect focusRect;
    /**
     * Starts false, so onDraw never reads focusRect before the first touch sets it.
     */
    private boolean focusRectVisible = false;

    public FirstViewLayer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        focusPaint = new Paint();
        focusPaint.setColor(0xEED7D7D7);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeWidth(2);
        focusRectVisible = false;

        setOnTouchListener(this);
    }

    /**
     * The square's side is one seventh of the view width, centred on the touch. An edge that
     * sticks out is shifted back inside with a 5 px gap. Width 700 gives side 100; a touch at x=20
     * gives left -30, shifted by 35 to 5..105, and a touch at x=690 gives right 740, shifted by 45
     * to 650..695.
     */
    private Rect viewFocusRect(float x, float y)
    {
        float rectSide = getWidth() / 7.0f;
        int l = (int) (x - (0.5f * rectSide));
        int t = (int) (y - (0.5f * rectSide));
        int r = (int) (x + (0.5f * rectSide));
        int b = (int) (y + (0.5f * rectSide));

        Rect viewRect = new Rect(l, t, r, b);

        if (viewRect.left < 0)
        {
            int offset = Math.abs(viewRect.left) + 5;
            viewRect.set(viewRect.left + offset, viewRect.top, viewRect.right + offset, viewRect.bottom);
        }
        if (viewRect.right > getWidth())
        {
            int offset = Math.abs(viewRect.right) - getWidth() + 5;
            viewRect.set(viewRect.left - offset, viewRect.top, viewRect.right - offset, viewRect.bottom);
        }
        if (viewRect.top < 0)
        {
            int offset = Math.abs(viewRect.top) + 5;
            viewRect.set(viewRect.left, viewRect.top + offset, viewRect.right, viewRect.bottom + offset);
        }
        if (viewRect.bottom > getHeight())
        {
            int offset = Math.abs(viewRect.bottom) - getHeight() + 5;
            viewRect.set(viewRect.left, viewRect.top - offset, viewRect.right, viewRect.bottom - offset);
        }

        return viewRect;
    }

    /**
     * Maps the touch from view pixels to the 2000-unit camera span centred on 0, then shifts the
     * square back inside ±1000 with a 5-unit margin. For a 700x700 view the scale is about 2.857
     * and the side about 285. A touch at (0,0) gives left -1142 and right -857, which shifts by
     * 147 to -995..-710.
     */
    private Rect cameraFocusArea(float x, float y)
    {
        final int MAX_COORDINATE = 1000;
        final int MARGIN         = 5;

        float rectSide = getWidth() / 7.0f;
        float aspectWidth = 2000.0f / getWidth();
        float aspectHeight = 2000.0f / getHeight();

        Vec2 center = new Vec2(getWidth() * 0.5f, getHeight() * 0.5f);

        int l = (int) ((aspectWidth * (x - center.x)) - (0.5f * rectSide * aspectWidth));
        int t = (int) ((aspectHeight * (y - center.y)) - (0.5f * rectSide * aspectWidth));
        int r = (int) (rectSide * aspectWidth) + l;
        int b = (int) (rectSide * aspectWidth) + t;

        Rect cameraFocusArea = new Rect(l, t, r, b);

        if (cameraFocusArea.left < -MAX_COORDINATE)
        {
            int offset = Math.abs(cameraFocusArea.left) - MAX_COORDINATE + MARGIN;
            cameraFocusArea.set(cameraFocusArea.left + offset, cameraFocusArea.top,
                    cameraFocusArea.right + offset, cameraFocusArea.bottom);
        }
        if (cameraFocusArea.right > MAX_COORDINATE)
        {
            int offset = Math.abs(cameraFocusArea.right) - MAX_COORDINATE + MARGIN;
            cameraFocusArea.set(cameraFocusArea.left - offset, cameraFocusArea.top,
                    cameraFocusArea.right - offset, cameraFocusArea.bottom);
        }
        if (cameraFocusArea.top < -MAX_COORDINATE)
        {
            int offset = Math.abs(cameraFocusArea.top) - MAX_COORDINATE + MARGIN;
            cameraFocusArea.set(cameraFocusArea.left, cameraFocusArea.top + offset,
                    cameraFocusArea.right, cameraFocusArea.bottom + offset);
        }
        if (cameraFocusArea.bottom > MAX_COORDINATE)
        {
            int offset = Math.abs(cameraFocusArea.bottom) - MAX_COORDINATE + MARGIN;
            cameraFocusArea.set(cameraFocusArea.left, cameraFocusArea.top - offset,
                    cameraFocusArea.right, cameraFocusArea.bottom - offset);
        }

        return cameraFocusArea;
    }

    public void setFocusRect(boolean visible, Rect rect) {
        focusRectVisible = visible;
        focusRect = rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (focusRectVisible)
            canvas.drawRect(focusRect.left, focusRect.top, focusRect.right, focusRect.bottom, focusPaint);
    }


    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // The view is cut to a square of the smaller measured side, e.g. 1080x1920 becomes
        // 1080x1080.
        if (w > h)
            setMeasuredDimension(h, h);
        else
            setMeasuredDimension(w, w);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true for ACTION_DOWN keeps the gesture coming to this view, so the later
        // ACTION_UP arrives. Only the lift sets focus and redraws.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                CameraUtil.setFocusArea(cameraFocusArea(event.getX(), event.getY()));

                setFocusRect(true, viewFocusRect(event.getX(), event.getY()));
                invalidate();

                return false;
        }
        return true;
    }

    /** Defines color for the drawn focus rectangle */
    public void setColorFocusRect(int color) {
        focusPaint.setColor(color);
    }
}
