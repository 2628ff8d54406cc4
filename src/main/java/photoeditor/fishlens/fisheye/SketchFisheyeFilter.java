/*
 * Renders the image through a circular fisheye lens with a pencil-sketch look. The fragment shader
 * remaps each pixel's distance from center along a circle arc chosen by parameter, samples the
 * first texture there, and alters the colour by gray band using a quadrant of the second texture
 * as pattern. Pixels beyond 0.98 of the half width get bcg_color, with a fade from 0.93. onInit
 * looks up the uniform locations, onInitialized pushes the stored values, and each setter updates
 * both field and uniform.
 */
package photoeditor.fishlens.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;

import photoeditor.fishlens.Share.ShareImageActivity;
import photoeditor.fishlens.filter.FilterConstants;
import photoeditor.fishlens.filter.ShaderFilter;

public class SketchFisheyeFilter extends ShaderFilter {

    /**
     * Passes the vertex position through and hands the texture coordinate to the fragment stage.
     */
    private static final String VERTEX_SHADER ="" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Per pixel, t is the scaled distance from center over half the width, and t above 0.98
     * returns bcg_color. t is then remapped (see setParameter) and the first texture sampled
     * there. Its gray, from the Rec. 601 luma weights, picks a band: below 0.03 black, 0.63 and up
     * white, otherwise the colour is shifted by the pattern gray minus its own. loc_r is the
     * position inside a 1/12 cell times 6, so 0 to 0.5, and each middle band reads its own
     * quadrant; for example gray 0.2 reads the quadrant starting at (0.0, 0.5).
     */
    private static final String FRAGMENT_SHADER = ""+
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n"+
            "\n"+
            "uniform sampler2D inputImageTexture;\n"+
            "uniform sampler2D inputImageTexture2;\n"+
            "\n"+
            "uniform highp vec2 center;\n"+
            "uniform highp float radius;\n"+
            "uniform highp float vertScale;\n"+
            "uniform highp float horizScale;\n"+
            "uniform highp float wh_ratio;\n"+
            "uniform highp float width;\n"+
            "uniform highp float height;\n"+
            "uniform highp float parameter;\n"+
            "uniform highp vec4 bcg_color;\n"+
            "\n"+
            "void main()\n"+
            "{\n"+
            "const vec4 gray_unit = vec4(0.299, 0.587, 0.114, 0.0);\n"+
            "const vec4 white_color = vec4(1.0, 1.0, 1.0, 1.0);\n"+
            "const vec3 bordColor = vec3(1.0, 0.596, 0.0);\n"+
            "const highp float pitch_sketch = 1.0/12.0;\n"+
            "const highp float coeff_to_sketch = 0.5/pitch_sketch;\n"+
            "const vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\n"+
            "const vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\n"+

            "bool not_deform = abs(parameter) < 0.07;"+
            "bool extens = parameter > 0.0;"+
            "highp float tPar = abs(0.25 * parameter);"+
            "highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\n"+
            "vec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\n"+
            "highp float half_width = 0.5*width;\n"+
            "highp float half_height = 0.5*height;\n"+
            "bool width_more_height = width > height;\n"+

            "highp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\n"+
            "highp vec2 dr = (r - center) * vec2(vertScale, horizScale);\n"+

            "highp float d = length(dr);\n"+
            "highp vec2 unit_vector = dr/d;\n"+
            "highp float t = d/half_width;\n"+
            "if(t > 0.98){\n"+
            "gl_FragColor = bcg_color;\n"+
            "return;\n"+
            "}\n"+
            "d = not_deform ? half_width * t : half_width * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\n"+
            "r = center + (unit_vector * d) / vec2(vertScale, horizScale);\n"+


            "highp float gray = dot(texture2D(inputImageTexture, r.xy), gray_unit);\n"+
            "highp float frac_x = r.x - float(int(r.x/pitch_sketch)) * pitch_sketch;\n"+
            "highp float frac_y = r.y - float(int(r.y/pitch_sketch)) * pitch_sketch;\n"+
            "highp vec2 loc_r = vec2( frac_x * coeff_to_sketch, frac_y * coeff_to_sketch );"+
            "highp vec4 out_color;"+
            "if(gray < 0.03){"+
            "       out_color  = vec4(0.0, 0.0, 0.0, 1.0);"+
            "}else if(gray < 0.12){"+
            "       highp float tex_gray = dot(texture2D(inputImageTexture2, vec2(0.5,0.5) + loc_r), gray_unit);"+
            "       out_color = texture2D(inputImageTexture, r.xy) + (tex_gray - gray);"+
            "}else if(gray < 0.3){"+
            "       highp float tex_gray = dot(texture2D(inputImageTexture2, vec2(0.0,0.5) + loc_r), gray_unit);"+
            "       out_color = texture2D(inputImageTexture, r.xy) + (tex_gray - gray);"+
            "}else if(gray < 0.5){"+
            "       highp float tex_gray = dot(texture2D(inputImageTexture2, vec2(0.5,0.0) + loc_r), gray_unit);"+
            "       out_color = texture2D(inputImageTexture, r.xy) + (tex_gray - gray);"+
            "}else if(gray < 0.63){"+
            "       highp float tex_gray = dot(texture2D(inputImageTexture2, vec2(0.0,0.0) + loc_r), gray_unit);"+
            "       out_color = texture2D(inputImageTexture, r.xy) + (tex_gray - gray);"+
            "}else"+
            "        out_color = white_color;\n"+

            "if(t > 0.93){"+
            "    highp float fog_param = (0.98 - t)*20.0;"+
            "    fog_param = sqrt(1.0-(1.0-fog_param)*(1.0-fog_param));"+
            "    gl_FragColor = mix(bcg_color, out_color, fog_param);\n"+
            "    return;\n"+
            "}\n"+
            "gl_FragColor = out_color;\n"+
            "}";

    /**
     * Kept so onInitialized can push the value once the program exists.
     */
    private PointF center;
    private float radius;
    /**
     * Uniform handles, filled in by onInit.
     */
    private int parameterLocation;
    private int centerLocation;
    private int radiusLocation;
    private int vertScaleLocation;
    private int horizScaleLocation;
    private int widthLocation;
    private int heightLocation;
    private float aspectRatio;
    private int whRatioLocation;

    /**
     * Centered lens, radius 0.5 and parameter 1.0, the strongest bulge on the seek bar range.
     */
    public SketchFisheyeFilter() {
        this(new PointF(0.5f, 0.5f), 0.5f, 1.0f);
    }

    public SketchFisheyeFilter(float parameter) {
        this(new PointF(0.5f, 0.5f), 0.5f, parameter);
    }

    /**
     * Only stores values; the GL uniforms are set later in onInitialized.
     */
    public SketchFisheyeFilter(final PointF center, final float radius, final float parameter) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        this.center = center;
        this.radius = radius;
        // Both fields are inherited; parameter starts at the default.
        this.defaultParameter = parameter;
        this.parameter = this.defaultParameter;
    }

    private void uploadWhRatio(float ratio) {
        setFloat(whRatioLocation, ratio);
    }

    /**
     * The shader multiplies x by vertScale and y by horizScale before measuring distance, then
     * divides them back out, so the sampled point stays in texture coordinates.
     */
    private void uploadScales() {
        setFloat(vertScaleLocation, FilterConstants.verticalScale);
        setFloat(horizScaleLocation, FilterConstants.horizontalScale);
    }

    private void uploadSize() {
        // width becomes the unit for t: t equals 1 at 0.5 times horizontalScale in scaled
        // distance. In the rim between t 0.93 and 0.98, t 0.955 gives fog 0.5, then sqrt(1 - 0.25)
        // = 0.866 of the sketch colour mixed with bcg_color.
        setFloat(widthLocation, FilterConstants.horizontalScale);
        setFloat(heightLocation, 1.0f / FilterConstants.verticalScale);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Names must match the uniform declarations in FRAGMENT_SHADER; an unknown name yields -1,
        // and GL ignores writes to -1.
        parameterLocation = GLES20.glGetUniformLocation(getProgram(), "parameter");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        vertScaleLocation = GLES20.glGetUniformLocation(getProgram(), "vertScale");
        horizScaleLocation = GLES20.glGetUniformLocation(getProgram(), "horizScale");
        widthLocation = GLES20.glGetUniformLocation(getProgram(), "width");
        heightLocation = GLES20.glGetUniformLocation(getProgram(), "height");
        whRatioLocation = GLES20.glGetUniformLocation(getProgram(), "wh_ratio");
    }

    /**
     * With |parameter| below 0.07 distances are unchanged. Otherwise, with tPar = |parameter|/4, t
     * is mapped onto a circle of radius 0.25/tPar + 0.5*tPar, positive values taking the
     * minus-sqrt branch. For parameter 1.0: tPar 0.25, newR 1.125, newC about (-0.119, 1.119); t 0
     * maps to 0 and t 0.98 samples at 0.877 of the half width, so the middle is magnified.
     */
    public void setParameter(final float parameter) {
        this.parameter = parameter;
        setFloat(parameterLocation, parameter);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The float casts matter: 1080 by 1920 gives 0.5625, where integer division would give 0.
        aspectRatio = (float)width / (float)height;
        uploadWhRatio(aspectRatio);
        super.onOutputSizeChanged(width,height);

    }

    public void setCenter(final PointF center) {
        this.center = center;
        // Center is in texture coordinates, with (0.5, 0.5) the middle of the image.
        setPoint(centerLocation, center);
    }

    /**
     * For example the default 1.0 gives progress 100 and 0.0 gives 50.
     */
    @Override
    public void updateSeekBar(final SeekBar seekBar) {
        // maps the parameter range -1..1 onto progress 0..100
        seekBar.setProgress((int) ((parameter + 1) * 50));
    }

    @Override
    public void onInitialized() {
        // Replays the stored center, radius and parameter, then the scale and size uniforms, so
        // values set through the constructor reach the shader.
        super.onInitialized();
        setRadius(radius);
        setCenter(center);
        setParameter(parameter);
        uploadScales();
        uploadSize();
    }

    /**
     * A transparent filter keeps Color.TRANSPARENT as its rim colour whatever the app's colour.
     */
    public void setTransparent(boolean transparent) {
        // The flag is assigned first, so it is already set when setBackgroundColor runs with the
        // static colour from ShareImageActivity.
        this.transparent = transparent;
        setBackgroundColor(ShareImageActivity.backgroundColor);
    }

    public void setRadius(final float radius) {
        this.radius = radius;
        setFloat(radiusLocation, radius);
    }

}
