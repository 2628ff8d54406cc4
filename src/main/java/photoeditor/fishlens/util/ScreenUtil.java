/*
 * Reads the screen size once from the system display metrics when the class loads, scales bitmaps
 * to fit it, and makes the camera activity's window full screen.
 */
package photoeditor.fishlens.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import photoeditor.fishlens.CameraActivity;

public class ScreenUtil {

    private static final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

    /** Real screen size in pixels, never 0. */
    public static int screenWidth = Math.max(1, metrics.widthPixels);
    public static int screenHeight = Math.max(1, metrics.heightPixels);

    /** Scale that fits the bitmap on the screen. */
    public static float computeScale(Bitmap bitmap) {
        // The smaller ratio keeps both sides on screen: a 2000x1000 bitmap on a 1080x1920 screen
        // gets min(0.54, 1.92) = 0.54.
        return Math.min(screenWidth / (float) bitmap.getWidth(), screenHeight / (float) bitmap.getHeight());
    }

    /** Makes the camera screen full screen. */
    public static void applyWindowFlags() {
        // Returns quietly when no camera activity exists yet.
        if (CameraActivity.instance == null)
            return;
        CameraActivity.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        CameraActivity.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
