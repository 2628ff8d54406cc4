package photoeditor.fishlens.util;

import android.content.Context;
import android.widget.Toast;

/** Shows toasts and keeps the last one so it can be cancelled. */
public class ToastUtil {

    private static Toast lastToast;

    /** duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void show(Context context, String text, int duration) {
        lastToast = Toast.makeText(context, text, duration);
        lastToast.show();
    }

    /** Cancels the last toast shown, if any. */
    public static void cancel() {
        if (lastToast != null)
            lastToast.cancel();
    }
}
