/*
 * Renders a circular fisheye disc whose contents are reduced to three flat tones, with the area
 * outside the disc filled by the bcg_color uniform. The constructor supplies both shaders and
 * caches center, radius and strength. onInit fetches uniform locations from the linked program,
 * and onInitialized then uploads the cached values plus the FilterConstants scales. The public
 * setters update the cached field and the uniform together, and onOutputSizeChanged sends the
 * width-to-height ratio.
 */
package photoeditor.fishlens.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import photoeditor.fishlens.filter.FilterConstants;
import photoeditor.fishlens.filter.ShaderFilter;

public class FishEyeBackgroundFilter extends ShaderFilter {

    /**
     * Cached until onInitialized, since the uniform locations are read only in onInit.
     */
    private PointF center;
    private int centerLocation;
    private float radius;
    private int radiusLocation;
    private int parameterLocation;

    private int widthLocation;
    private int heightLocation;
    private int vertScaleLocation;
    private int horizScaleLocation;
    private int whRatioLocation;

    /**
     * Width over height of the last output, e.g. 1080 by 1920 gives 0.5625.
     */
    private float aspectRatio;

    public FishEyeBackgroundFilter(){
        // Disc centered at (0.5, 0.5), radius 0.5, strength 1, which is the top of the seek bar
        // range.
        this(new PointF(0.5f, 0.5f), 0.5f, 1.f);
    }

    /**
     * The shader bends each pixel's normalized distance t along a circular arc with center newC
     * and radius newR. The arc is built to pass through (0,0) and (1,1), so the disc center and
     * rim stay fixed. For parameter 1: tPar 0.25, newR 1.125 and newC about (-0.119, 1.119), so t
     * 0.5 samples from 0.177 and the middle is enlarged. Negative values flip the arc and shrink
     * the middle.
     */
    public FishEyeBackgroundFilter(PointF center, float radius, float initialParameter){
        // Past t 0.98 a fragment gets bcg_color, and |parameter| under 0.07 skips the arc, which
        // also avoids dividing by a near-zero tPar. The sample's luma picks dark_color below 0.2,
        // red_color below 0.35 and milk_color otherwise. Between t 0.93 and 0.98 fog_param falls
        // from 1 to 0 and is eased by sqrt(1-(1-f)^2), so t 0.955 keeps 0.866 of the tone over the
        // background.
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
                        "void main()\n" +
                        "{\n" +
                        "const vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\n" +
                        "const vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\n" +
                        "const vec4 gray_unit = vec4(0.299, 0.587, 0.114, 0.0);\n" +
                        "const vec4 milk_color = vec4(0.957f, 1, 0.506f, 1.0f);\n" +
                        "const vec4 red_color = vec4(0.72f, 0.11f, 0.11f, 1.0f);\n" +
                        "const vec4 dark_color = vec4(0.0f, 0.3f, 0.25f, 1.0f);\n" +
                        "const float current_treshold_1 = 0.2f;\n" +
                        "const float current_treshold_2 = 0.35f;\n" +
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
                        "highp vec4 current_color = texture2D(inputImageTexture, r.xy);\n" +
                        "highp float gray = dot(current_color, gray_unit);\n" +
                        "highp vec4 out_color = gray < current_treshold_1 ? dark_color : (gray < current_treshold_2 ? red_color : milk_color);\n" +
                        "if(t > 0.93){" +
                            "highp float fog_param = (0.98 - t)*20.0;" +
                            "fog_param = sqrt(1.0-(1.0-fog_param)*(1.0-fog_param));"+
                            "gl_FragColor = mix(bcg_color, out_color, fog_param);\n" +
                            "return;\n" + // fich eye border
                        "}\n" +
                        "gl_FragColor = out_color;\n" +
                        "}\n");
        this.center = center;
        this.radius = radius;
        // parameter and defaultParameter are inherited; parameter reaches the shader only in
        // onInitialized.
        defaultParameter = initialParameter;
        this.parameter = defaultParameter;
    }

    private void setWhRatio(float ratio){
        setFloat(whRatioLocation, ratio);
    }

    /**
     * The shader multiplies the x offset by vertScale and the y offset by horizScale before
     * measuring distance.
     */
    private void uploadScales(){
        setFloat(vertScaleLocation, FilterConstants.verticalScale);
        setFloat(horizScaleLocation, FilterConstants.horizontalScale);
    }

    /**
     * The disc radius in the shader is half this width value, 0.5 * horizontalScale.
     */
    private void uploadSize(){
        setFloat(widthLocation, FilterConstants.horizontalScale);
        setFloat(heightLocation, 1.0F / FilterConstants.verticalScale);
    }

    @Override
    public void onInit() {
        // Locations exist only once super.onInit has built the program.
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
     * Cached so updateSeekBar and onInitialized reuse it.
     */
    public void setParameter(float currentParameter){
        this.parameter = currentParameter;
        setFloat(parameterLocation, currentParameter);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The float casts avoid integer division, which would give 0 for any portrait size. The
        // ratio is sent before the superclass handles the size.
        aspectRatio = (float) width / (float) height;
        setWhRatio(aspectRatio);
        super.onOutputSizeChanged(width, height);
    }

    public void setCenter(PointF center) {
        this.center = center;
        setPoint(centerLocation, center);
    }

    // Maps the parameter range [-1, 1] onto the seek bar range [0, 100]
    @Override
    public void updateSeekBar(SeekBar s) {
        // The cast truncates: parameter 0.37 gives 68.5, so progress is 68.
        s.setProgress((int) ( (this.parameter + 1.0F) * 50));
    }

    @Override
    public void onInitialized() {
        // Re-sends every cached value now that the program and locations exist, so constructor
        // values reach the shader.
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
