package photoeditor.fishlens.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.widget.SeekBar;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import photoeditor.fishlens.Share.ShareImageActivity;

/**
 * Base of the fisheye filters: builds a GL program from a vertex and a fragment shader and draws a
 * texture through it. Uniform uploads asked for on any thread run on the GL thread before the next
 * draw. All GL work (init, draw, destroy) must run on the GL thread.
 */
public class ShaderFilter {

    private static final String TAG = "ShaderFilter";

    /**
     * Sketch strokes (R.drawable.sketch), unscaled ARGB_8888. SketchFisheyeFilter's second texture
     * and the RenderScript mask.
     */
    public static Bitmap maskBitmap;

    /** Strength in -1..1. */
    public float parameter;
    public float defaultParameter;
    /** True while uniform uploads wait for the next draw. */
    public volatile boolean dirty;
    /** True once init() has built the program on the current GL context. */
    public volatile boolean isInitialized;
    /** When true the rim colour (bcg_color) is Color.TRANSPARENT whatever colour is set. */
    protected boolean transparent;

    private final String vertexShader;
    private final String fragmentShader;
    private final List<Runnable> runOnDraw = new ArrayList<>();
    private int program;
    private int positionLocation;
    private int textureCoordinateLocation;
    private int inputImageTextureLocation;
    private int inputImageTexture2Location;
    private int backgroundColorLocation;
    private int maskTexture;

    public ShaderFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Decodes the drawable into {@link #maskBitmap}, unscaled and ARGB_8888.
     */
    public static void loadShader(int drawableRes, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        maskBitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
    }

    /**
     * Builds the program and looks up the locations once; the uploads of onInitialized follow.
     */
    public void init() {
        onInit();
        isInitialized = true;
        onInitialized();
    }

    public void onInit() {
        program = GLES20.glCreateProgram();
        int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);

        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        inputImageTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        inputImageTexture2Location = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        backgroundColorLocation = GLES20.glGetUniformLocation(program, "bcg_color");
        maskTexture = 0;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public int getProgram() {
        return program;
    }

    /**
     * Uploads the background colour: the app's colour, unless setBackgroundColor is called later.
     */
    public void onInitialized() {
        setBackgroundColor(ShareImageActivity.backgroundColor);
    }

    /**
     * Subclasses react to the size of the surface they draw on; the base needs none.
     */
    public void onOutputSizeChanged(int width, int height) {
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setParameter(float parameter) {
        this.parameter = parameter;
    }

    // Maps the parameter range [-1, 1] onto the seek bar range [0, 100]
    public void updateSeekBar(SeekBar s) {
        s.setProgress((int) ((parameter + 1.0F) * 50));
    }

    /**
     * Shows this filter's strength on the bar.
     */
    public void setSeekBar(SeekBar s) {
        updateSeekBar(s);
    }

    /**
     * Sets the bcg_color uniform to the colour's r, g, b, a in 0..1; Color.TRANSPARENT gives 0.
     */
    public void setBackgroundColor(int color) {
        final int c = transparent ? Color.TRANSPARENT : color;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4f(backgroundColorLocation, Color.red(c) / 255f,
                        Color.green(c) / 255f, Color.blue(c) / 255f, Color.alpha(c) / 255f);
            }
        });
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setPoint(final int location, final PointF point) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, new float[]{point.x, point.y}, 0);
            }
        });
    }

    /**
     * Before init the locations are unknown: the upload is dropped, and onInitialized uploads the
     * stored values.
     */
    private void runOnDraw(Runnable upload) {
        if (!isInitialized) {
            return;
        }
        synchronized (runOnDraw) {
            runOnDraw.add(upload);
            dirty = true;
        }
    }

    /**
     * Draws the texture as a triangle strip over the cube, after the pending uploads. Programs
     * with inputImageTexture2 get {@link #maskBitmap} on texture unit 1.
     */
    public void draw(int textureId, FloatBuffer cube, FloatBuffer texCoords) {
        if (!isInitialized) {
            return;
        }
        GLES20.glUseProgram(program);
        synchronized (runOnDraw) {
            for (Runnable upload : runOnDraw) {
                upload.run();
            }
            runOnDraw.clear();
            dirty = false;
        }

        cube.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(positionLocation);
        texCoords.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);

        if (inputImageTexture2Location != -1 && maskBitmap != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            if (maskTexture == 0) {
                // uploaded once per program; createTexture leaves it bound
                maskTexture = FilterRenderer.createTexture();
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, maskBitmap, 0);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
            GLES20.glUniform1i(inputImageTexture2Location, 1);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputImageTextureLocation, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
    }

    /**
     * Frees the program and the mask texture; init() builds them again.
     */
    public void destroy() {
        isInitialized = false;
        GLES20.glDeleteProgram(program);
        if (maskTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{maskTexture}, 0);
        }
        program = 0;
        maskTexture = 0;
    }
}
