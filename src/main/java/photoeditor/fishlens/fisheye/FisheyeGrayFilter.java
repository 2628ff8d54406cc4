/*
 * Draws a grey fish-eye lens. The constructor hands ShaderFilter the shader pair and stores
 * centre, radius and strength. onInit looks up this program's uniform locations once the base has
 * built it. onInitialized then queues every stored value, because the base drops uploads asked for
 * before init. Each setter stores its value and queues the upload, which runs on the GL thread at
 * the next draw.
 */
package photoeditor.fishlens.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import photoeditor.fishlens.filter.FilterConstants;
import photoeditor.fishlens.filter.ShaderFilter;

/**
 * Fish-eye lens filter in grey: the lens of FishEyeFilter with each sampled colour turned grey
 * (alpha kept), the same fade into bcg_color near the rim, and bcg_color past it.
 */
public class FisheyeGrayFilter extends ShaderFilter {

    /**
     * Lens centre in texture coordinates, (0.5, 0.5) unless given; re-uploaded by onInitialized
     * after each init.
     */
    private PointF center;
    private int centerLocation;
    private float radius;
    private int radiusLocation;
    /**
     * Uniform locations hold only for the program the last onInit built; a name the linked shader
     * doesn't use as an active uniform gives -1.
     */
    private int parameterLocation;

    private int widthLocation;
    private int heightLocation;
    private int vertScaleLocation;
    private int horizScaleLocation;
    private int whRatioLocation;
    /**
     * Width over height of the last output size.
     */
    private float aspectRatio;

    public FisheyeGrayFilter(){
        // Lens centred on the texture at full positive strength 1, which the seek bar shows as
        // 100.
        this(new PointF(0.5f, 0.5f), 0.5f, 1.f);
    }

    public FisheyeGrayFilter(float initialParameter){
        this(new PointF(0.5f, 0.5f), 0.5f, initialParameter);
    }

    public FisheyeGrayFilter(PointF center, float radius, float initialParameter){
        // In the shader, t is the fragment's scaled distance from center over half of width: past
        // 0.98 it gets bcg_color, and from 0.93 to 0.98 it fades into it. Inside, t is remapped
        // along a circle through (0,0) and (1,1). For parameter 1: tPar 0.25, newR 1.125, newC
        // (-0.119, 1.119), so t 0.5 samples at 0.179 and the middle is enlarged; for -1 it samples
        // at 0.821. Strengths under 0.07 in size leave t as it is. Grey uses luma weights with
        // alpha weight 0, so alpha passes through.
        super(
                "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "precision highp float;\n" +
                        "varying highp vec2 textureCoordinate;\n" +
                        "\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "\n" +
                        "uniform highp vec2 center;\n" +
                        "uniform highp float radius;\n" +
                        "uniform highp float vertScale;\n" +
                        "uniform highp float horizScale;\n" +
                        "uniform highp float wh_ratio;\n" +
                        "uniform highp float width;\n" +
                        "uniform highp float height;\n" +
                        "uniform highp float parameter;\n" +
                        "uniform highp vec4 bcg_color;\n" +
                        "\n" +
                        "const highp vec4 gray_unit = vec4(0.299, 0.587, 0.114, 0.0);\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "const vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\n" +
                        "const vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\n" +
                        "bool not_deform = abs(parameter) < 0.07;\n" +
                        "bool extens = parameter > 0.0;\n" +
                        "highp float tPar = abs(0.25 * parameter);\n" +
                        "highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\n" +
                        "highp vec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\n" +
                        "highp float half_width = 0.5*width;\n" +
                        "highp float half_height = 0.5*height;\n" +
                        "highp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\n" +
                        "highp vec2 dr = (r - center) * vec2(vertScale, horizScale);\n" +
                        "highp float d = length(dr);\n" +
                        "highp vec2 unit_vector = dr/d;\n" +
                        "highp float t = d/half_width;\n" +
                        "if(t > 0.98){\n" +
                        "gl_FragColor = bcg_color;\n" +
                        "return;\n" +
                        "}\n" + // We don't need to process points which not inside fish eye radius
                        "d = not_deform ? half_width * t : half_width * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\n" +
                        "r = center + (unit_vector * d) / vec2(vertScale, horizScale);\n" +
                        "highp vec4 color = texture2D(inputImageTexture, r.xy);\n" +
                        "highp float gray = dot(color, gray_unit);\n" +
                        "highp vec4 out_color = vec4(gray, gray, gray, color.a);\n" +
                        "if(t > 0.93){" +
                            "highp float fog_param = (0.98 - t)*20.0;" +
                            "fog_param = sqrt(1.0-(1.0-fog_param)*(1.0-fog_param));"+
                            "gl_FragColor = mix(bcg_color, out_color, fog_param);\n" +
                            "return;\n" + // fich eye border
                        "}\n" +
                        "gl_FragColor = out_color;\n" +
                        "}");
        // Only stored here; uniform locations don't exist before init, so onInitialized uploads
        // these.
        this.center = center;
        this.radius = radius;
        // defaultParameter keeps the constructor strength, while parameter follows later
        // setParameter calls.
        defaultParameter = initialParameter;
        this.parameter = defaultParameter;
    }

    private void setWhRatio(float ratio){
        setFloat(whRatioLocation, ratio);
    }

    /**
     * The shader multiplies the x offset from center by vertScale and the y offset by horizScale,
     * then divides the remapped offset by the same pair.
     */
    private void uploadScales(){
        setFloat(vertScaleLocation, FilterConstants.verticalScale);
        setFloat(horizScaleLocation, FilterConstants.horizontalScale);
    }

    /**
     * width becomes horizontalScale, so t reaches 1 where the scaled offset is half of
     * horizontalScale; height gets 1 / verticalScale.
     */
    private void uploadSize(){
        setFloat(widthLocation, FilterConstants.horizontalScale);
        setFloat(heightLocation, 1.0F / FilterConstants.verticalScale);
    }

    @Override
    public void onInit() {
        // The base has to build the program first, since every lookup below needs getProgram().
        super.onInit();
        parameterLocation = GLES20.glGetUniformLocation(getProgram(), "parameter");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        vertScaleLocation = GLES20.glGetUniformLocation(getProgram(), "vertScale");
        horizScaleLocation = GLES20.glGetUniformLocation(getProgram(), "horizScale");
        widthLocation =  GLES20.glGetUniformLocation(getProgram(), "width");
        heightLocation =  GLES20.glGetUniformLocation(getProgram(), "height");
        whRatioLocation = GLES20.glGetUniformLocation(getProgram(), "wh_ratio");
    }

    /**
     * Unlike the base, this also queues the uniform. FilterController reaches it through the
     * ShaderFilter type. Before init only the field changes.
     */
    public void setParameter(float currentParameter){
        this.parameter = currentParameter;
        setFloat(parameterLocation, currentParameter);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // For example, 1080 by 1920 gives 0.5625. This is float division, so a height of 0 yields
        // Infinity, not an exception.
        aspectRatio = (float) width / (float) height;
        setWhRatio(aspectRatio);
        super.onOutputSizeChanged(width, height);
    }

    /**
     * Kept by reference: setPoint reads x and y when the queued upload runs, so changing this
     * PointF afterwards changes what the shader gets.
     */
    public void setCenter(PointF center) {
        this.center = center;
        setPoint(centerLocation, center);
    }

    // Maps the parameter range [-1, 1] onto the seek bar range [0, 100]
    @Override
    public void updateSeekBar(SeekBar s) {
        // The cast truncates: 0.5 gives 75 and 1 gives 100. FilterController.toParameter adds a
        // small offset so that a progress maps back to itself.
        s.setProgress((int) ( (this.parameter + 1.0F) * 50));
    }

    @Override
    public void onInitialized() {
        // This runs after init has set isInitialized, so these setters queue instead of dropping.
        // The base queues bcg_color first.
        super.onInitialized();
        setRadius(radius);
        setCenter(center);
        setParameter(this.parameter);
        uploadScales();
        uploadSize();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        setFloat(radiusLocation, radius);
    }
}
