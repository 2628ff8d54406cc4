package photoeditor.fishlens;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View whose only addition is a public selection flag.
 */
public class PreviewOverlayView extends View {
    public boolean selected = false;
    public PreviewOverlayView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
}
