package photoeditor.fishlens.gpu;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import photoeditor.fishlens.CameraController;
import photoeditor.fishlens.YuvConverter;
import photoeditor.fishlens.filter.FilterRenderer;

/**
 * FilterRenderer that draws a still image instead of camera frames.
 */
public class ImageRenderer extends FilterRenderer {

    public ImageRenderer(Context context) {
        super(context);
    }

    public void setGlSurfaceView(GLSurfaceView glSurfaceView) {
        if (glSurfaceView != null) {
            attachView(glSurfaceView);
        }
    }

    public void setCamera(Camera camera) {
        if (camera != null) {
            configure(camera, 0, false, false);
        }
    }

    public void setController(CameraController controller) {
        setFilter(CameraController.currentFilter);
    }

    /**
     * The bitmap becomes the frame. Its ARGB colours are stored as R, G, B, A bytes (a
     * little-endian int 0xAABBGGRR), the order the camera frames have and the renderer uploads.
     */
    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
        }
        synchronized (YuvConverter.bufferLock) {
            YuvConverter.intBuffer = IntBuffer.wrap(pixels);
            setFrameSize(width, height);
        }
        requestRender();
    }
}
