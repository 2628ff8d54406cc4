/*
 * Forces a PopupMenu to draw its item icons, through the public setter on Android Q and later and
 * through reflection on older releases.
 */
package photoeditor.fishlens.util;

import android.os.Build;
import android.widget.PopupMenu;

import java.lang.reflect.Field;

public class MenuHelper {

    /** Makes the popup show its items' icons. */
    public static void forceShowIcons(PopupMenu popup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popup.setForceShowIcon(true);
            return;
        }
        try {
            // If the private field or its setter is missing, the exception is printed and the
            // icons stay hidden.
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object helper = field.get(popup);
            helper.getClass().getMethod("setForceShowIcon", boolean.class).invoke(helper, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
