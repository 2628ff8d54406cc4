/*
 * TextView that loads the SF-UI-Text-Medium asset font in each of its constructors.
 */
package photoeditor.fishlens.adview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class FontTextView extends TextView {


    public FontTextView(Context context) {
        super(context);
        init();
    }

    public FontTextView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public FontTextView(Context context, AttributeSet attr, int def)
    {
        super(context, attr, def);
        init();
    }

    public static Typeface getNormal(Context context)
    {
        // Reads the asset again on every call, so each view creates its own Typeface.
        return Typeface.createFromAsset(context.getAssets(), "SF-UI-Text-Medium.otf");
    }

    public void init() {
        // Skipped in the layout editor preview, which keeps the default font.
        if (!isInEditMode())
            this.setTypeface(getNormal(getContext()));
    }

}
