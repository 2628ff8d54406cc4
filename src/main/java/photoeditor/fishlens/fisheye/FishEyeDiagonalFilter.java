/*
 * Bends the whole frame with the fisheye arc, measuring distance against roughly the
 * center-to-corner length instead of a disc radius, so no background or border is drawn. The
 * constructor caches center, radius and strength. onInit reads the uniform locations, and
 * onInitialized uploads the cached values with the FilterConstants scales. The public setters
 * later change field and uniform together.
 */
package photoeditor.fishlens.fisheye;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.widget.SeekBar;
import photoeditor.fishlens.filter.FilterConstants;
import photoeditor.fishlens.filter.ShaderFilter;

public class FishEyeDiagonalFilter extends ShaderFilter {

    /**
     * Cached for the upload in onInitialized.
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
     * Width over height of the last output size, e.g. 720 by 1280 gives 0.5625.
     */
    private float aspectRatio;

    public FishEyeDiagonalFilter(){
        // Centered, radius 0.5, strength 1.
        this(new PointF(0.5f, 0.5f), 0.5f, 1.f);
    }

    /**
     * t, the scaled offset length over l_half, is fed to a circular arc with center newC and
     * radius newR that passes through (0,0) and (1,1). Positive parameters sample nearer the
     * center and enlarge it, while negative ones sample farther out. For parameter 1, t 0.5 reads
     * from 0.177 of l_half.
     */
    public FishEyeDiagonalFilter(PointF center, float radius, float initialParameter){
        // If half_width and half_height were both 0.5, l_half would be sqrt(0.6), about 0.775. A
        // corner at 0.707 then has t about 0.913 and stays inside the arc's 0-to-1 span.
        // |parameter| under 0.07 keeps t unchanged, avoiding the 0.25/tPar division near zero.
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
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "const vec2 deltaV = vec2(-0.7071067811865475, 0.7071067811865475);\n" +
                        "const vec2 deltaV2 = vec2(0.7071067811865475, -0.7071067811865475);\n" +
                        "bool not_deform = abs(parameter) < 0.07;" +
                        "bool extens = parameter > 0.0;" +
                        "highp float tPar = abs(0.25 * parameter);" +
                        "highp float newR = not_deform ? 0.0 : 0.25/tPar + 0.5*tPar;\n" +
                        "vec2 newC = not_deform ? vec2(0.0,0.0) : vec2(0.5,0.5) + (extens ? deltaV : deltaV2) * vec2(0.25/tPar - 0.5*tPar);\n" +
                        "highp float half_width = 0.5*width;\n" +
                        "highp float half_height = 0.5*height;\n" +
                        "highp vec2 r = vec2(textureCoordinate.x, textureCoordinate.y);\n" +
                        "highp vec2 dr = (r - center) * vec2(vertScale, horizScale);\n" +
                        "highp float d = length(dr);\n" +
                        "highp vec2 unit_vector = dr/d;\n" +
                        "highp float l_half = sqrt(half_width*half_width + half_height*half_height + 0.1);\n" + //l_half da distance from center to the most distant point (corner), sqrt(0.25 + 0.25) = 0.707
                        "highp float t = d/l_half;\n" +
                        "d = not_deform ? l_half * t : l_half * (newC.y + (extens ? -1.0 : 1.0) * sqrt(newR*newR - (t - newC.x)*(t - newC.x) ));\n" +
                        "r = center + (unit_vector * d) / vec2(vertScale, horizScale);\n" +
                        "gl_FragColor = texture2D(inputImageTexture, r.xy);\n" +
                        "}");
        this.center = center;
        this.radius = radius;
        defaultParameter = initialParameter;
        // Inherited fields; the value is uploaded in onInitialized.
        this.parameter = defaultParameter;
    }

    private void setWhRatio(float ratio){
        setFloat(whRatioLocation, ratio);
    }

    private void uploadScales(){
        // The shader scales the x offset by vertScale and the y offset by horizScale.
        setFloat(vertScaleLocation, FilterConstants.verticalScale);
        setFloat(horizScaleLocation, FilterConstants.horizontalScale);
    }

    private void uploadSize(){
        // half_width in the shader is half of this value, and half_height is half of the
        // reciprocal of verticalScale. Both feed l_half.
        setFloat(widthLocation, FilterConstants.horizontalScale);
        setFloat(heightLocation, 1.0F / FilterConstants.verticalScale);
    }

    @Override
    public void onInit() {
        // The program must exist before its uniforms can be looked up.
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

    public void setParameter(float currentParameter){
        // Cached so updateSeekBar and onInitialized read the current value.
        this.parameter = currentParameter;
        setFloat(parameterLocation, currentParameter);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // Float division, since integer division would give 0 for portrait sizes.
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
        // Parameter 0 gives 50, and the cast truncates 0.37 to progress 68.
        s.setProgress((int) ( (this.parameter + 1.0F) * 50));
    }

    @Override
    public void onInitialized() {
        // Re-sends the cached values once the program and locations exist.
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
