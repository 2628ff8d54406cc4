/*
 * Passes each touch to the normal button handling first, then tells an optional listener when a
 * finger lifts, returning the button's own result unchanged.
 */
package photoeditor.fishlens.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/** Shutter button that reports when a touch on it ends. */
public class TakePictureBtn extends Button {

    public interface FinishTouchListener {
        void onFinishTouch();
    }

    /**
     * Null until set, so touches end silently.
     */
    private FinishTouchListener finishTouchListener;

    public TakePictureBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFinishTouchListener(FinishTouchListener listener) {
        finishTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // A cancelled touch does not notify; a lift notifies even when it is not a click.
        if (event.getAction() == MotionEvent.ACTION_UP && finishTouchListener != null)
            finishTouchListener.onFinishTouch();
        return handled;
    }
}
