package photoeditor.fishlens;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain View whose only addition is a public flag that says whether its image layout is still
 * valid.
 */
public class PreviewOverlayView extends View {
    public boolean layoutValid = false;
    public PreviewOverlayView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
}
