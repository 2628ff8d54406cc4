package photoeditor.fishlens.filter;

import photoeditor.fishlens.CameraActivity;

/**
 * Lens scales shared by the fisheye shaders, derived per renderer from the frame's rotation and
 * the surface size. The shaders take t = |(r - center) * (verticalScale, horizontalScale)| /
 * (horizontalScale / 2), r in texture coordinates; the rim (t 1) is round on screen when
 * verticalScale / horizontalScale is the ratio of the screen lengths of the texture's x and y
 * axes, and its radius is then half the screen length of the texture's y axis: half the shorter
 * side of the surface in both of the app's cases (90/270 in portrait, 0 in landscape).
 */
public class FilterConstants {

    public static float horizontalScale = 1f;
    public static float verticalScale = 1f;
    /** True while a renderer is attached to a view and can render. */
    public static volatile boolean rendererEnabled;

    public interface Callback {
        void onReady();
    }

    private Callback callback;
    private boolean ready;
    private boolean rotated;
    private volatile int surfaceWidth;
    private volatile int surfaceHeight;

    /**
     * onReady runs once: at once when the preview size is already known, else when it becomes
     * known.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (ready) {
            fireCallback();
        }
    }

    /**
     * Called by the renderer once the camera's frame size is known; rotated means the frame is
     * turned by 90 or 270 degrees on screen.
     */
    void setFrameReady(boolean rotated) {
        this.rotated = rotated;
        ready = true;
        if (callback != null) {
            fireCallback();
        }
    }

    void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    private void fireCallback() {
        Callback c = callback;
        callback = null;
        c.onReady();
    }

    /**
     * Derives the scales from the surface size, or the screen size while the surface is unknown.
     * The frame fills the surface, so when rotated the texture's x axis spans the surface height.
     * Example: rotated on 1080x1920 gives horizontalScale 1 and verticalScale 1.778.
     */
    public void init() {
        float width = surfaceWidth > 0 ? surfaceWidth : CameraActivity.screenWidth;
        float height = surfaceHeight > 0 ? surfaceHeight : CameraActivity.screenHeight;
        if (width <= 0 || height <= 0) {
            return;
        }
        horizontalScale = 1f;
        verticalScale = rotated ? height / width : width / height;
    }
}
