package photoeditor.fishlens.filter;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import photoeditor.fishlens.CameraActivity;
import photoeditor.fishlens.YuvConverter;

/**
 * Draws the newest camera frame ({@link YuvConverter#intBuffer}, RGBA bytes) over the whole
 * surface through the current filter, turned and mirrored as configure says. Filter changes are
 * queued and run on the GL thread before the next frame.
 */
public class FilterRenderer implements GLSurfaceView.Renderer, FilterSelector {

    private static final String TAG = "FilterRenderer";
    // Vertices: bottom-left, bottom-right, top-left, top-right. Row 0 of the frame is texture y 0.
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] ROTATION_0 = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    private static final float[] ROTATION_90 = {1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
    private static final float[] ROTATION_180 = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
    private static final float[] ROTATION_270 = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
    // The camera only needs a texture name to deliver preview frames; the frames are not drawn
    // from it.
    private static final int PREVIEW_TEXTURE_NAME = 10;

    public final FilterConstants constants = new FilterConstants();

    private final FloatBuffer cubeBuffer = toBuffer(CUBE);
    private volatile FloatBuffer textureBuffer = toBuffer(ROTATION_0);
    private final List<Runnable> glQueue = new ArrayList<>();
    private final List<ShaderFilter> initializedFilters = new ArrayList<>();
    private GLSurfaceView view;
    private SurfaceTexture previewTexture;
    private ShaderFilter filter;
    private volatile int frameWidth;
    private volatile int frameHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private int frameTexture;
    private int textureWidth;
    private int textureHeight;

    public FilterRenderer(Context context) {
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * Makes a texture with linear filtering and clamped edges (any size), and leaves it bound.
     */
    static int createTexture() {
        int[] name = new int[1];
        GLES20.glGenTextures(1, name, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, name[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return name[0];
    }

    public void attachView(GLSurfaceView glSurfaceView) {
        view = glSurfaceView;
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        FilterConstants.rendererEnabled = true;
    }

    /**
     * Takes the frame size (CameraActivity.pictureSize, else the camera's preview size), builds
     * the texture coordinates for rotation 0/90/180/270 and the on-screen mirror flags, gives the
     * camera its preview texture and tells constants the size is known.
     */
    public void configure(Camera camera, int rotation, boolean flipHorizontal, boolean flipVertical) {
        Camera.Size size = CameraActivity.pictureSize != null ? CameraActivity.pictureSize : camera.getParameters().getPreviewSize();
        setFrameSize(size.width, size.height);

        float[] t = rotation == 90 ? ROTATION_90 : rotation == 180 ? ROTATION_180 : rotation == 270 ? ROTATION_270 : ROTATION_0;
        if (flipHorizontal) {
            t = new float[]{t[2], t[3], t[0], t[1], t[6], t[7], t[4], t[5]};
        }
        if (flipVertical) {
            t = new float[]{t[4], t[5], t[6], t[7], t[0], t[1], t[2], t[3]};
        }
        textureBuffer = toBuffer(t);

        try {
            if (previewTexture != null) {
                previewTexture.release();
            }
            previewTexture = new SurfaceTexture(PREVIEW_TEXTURE_NAME);
            camera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            Log.e(TAG, "Failed to set the camera preview texture: " + e);
        }
        constants.setFrameReady(rotation == 90 || rotation == 270);
    }

    protected void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void configureFilter(ShaderFilter shaderFilter) {
        setFilter(shaderFilter);
    }

    /**
     * The filter is initialized (or its values uploaded again) and sized on the GL thread, then
     * drawn from the next frame on.
     */
    @Override
    public void setFilter(final ShaderFilter shaderFilter) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                use(shaderFilter);
            }
        });
    }

    /**
     * Runs the task on the GL thread before the next frame; without a frame it never runs.
     */
    public void runOnGlThread(Runnable task) {
        synchronized (glQueue) {
            glQueue.add(task);
        }
        requestRender();
    }

    public void requestRender() {
        if (view != null) {
            view.requestRender();
        }
    }

    private void use(ShaderFilter shaderFilter) {
        if (!shaderFilter.isInitialized) {
            shaderFilter.init();
            initializedFilters.add(shaderFilter);
        } else {
            shaderFilter.onInitialized();
        }
        shaderFilter.onOutputSizeChanged(surfaceWidth, surfaceHeight);
        filter = shaderFilter;
    }

    /**
     * A new GL context: textures and programs of the old one are gone.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        frameTexture = 0;
        for (ShaderFilter f : initializedFilters) {
            f.isInitialized = false;
        }
        initializedFilters.clear();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        surfaceWidth = width;
        surfaceHeight = height;
        constants.setSurfaceSize(width, height);
        constants.init();
        if (filter != null) {
            use(filter);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        List<Runnable> tasks;
        synchronized (glQueue) {
            tasks = new ArrayList<>(glQueue);
            glQueue.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
        if (filter != null && uploadFrame()) {
            filter.draw(frameTexture, cubeBuffer, textureBuffer);
        }
    }

    /**
     * Uploads the newest frame into the frame texture; false when there is none.
     */
    private boolean uploadFrame() {
        synchronized (YuvConverter.bufferLock) {
            IntBuffer frame = YuvConverter.intBuffer;
            int width = frameWidth;
            int height = frameHeight;
            if (frame == null || width <= 0 || height <= 0 || frame.capacity() < width * height) {
                return false;
            }
            frame.position(0);
            if (frameTexture == 0) {
                frameTexture = createTexture();
                textureWidth = 0;
            } else {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
            }
            if (width != textureWidth || height != textureHeight) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame);
                textureWidth = width;
                textureHeight = height;
            } else {
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame);
            }
            return true;
        }
    }
}
