/*
 * Wraps the RenderScript kernel in the raw resource fisheye_filter. Callers bind a source with
 * setCenterAllocation, optionally a mask with setOutputAllocation, and pack zoom, colour, filter
 * type and aspect with setParameters. runOn then launches kernel slot 0 into a U8_4 allocation,
 * after checking its element type.
 */
package photoeditor.fishlens;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class FisheyeScript extends ScriptC {
    private Allocation centerAllocation;
    private Element allocationElement;
    private Element float2Element;
    private Element float4Element;
    private Element floatElement;
    private Element booleanElement;
    private Element intElement;
    private Allocation outputAllocation;
    private Element rgbaElement;
    private Element uint32Element;

    public FisheyeScript(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("fisheye_filter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public FisheyeScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        this.float4Element = Element.F32_4(rs);
        this.floatElement = Element.F32(rs);
        this.allocationElement = Element.ALLOCATION(rs);
        this.uint32Element = Element.U32(rs);
        this.float2Element = Element.F32_2(rs);
        this.booleanElement = Element.BOOLEAN(rs);
        this.intElement = Element.I32(rs);
        this.rgbaElement = Element.U8_4(rs);
    }

    public void setParameters(float zoomFactor, float color_r, float color_g, float color_b, float opacity, int filterType, boolean noBackground, float aspect) {
        // 32 bytes: five floats (20), the int filter type (4), one boolean byte plus 3 padding
        // bytes (4) and the aspect float (4), in the order the script's parameter struct expects.
        FieldPacker fieldPacker = new FieldPacker(32);
        fieldPacker.addF32(zoomFactor);
        fieldPacker.addF32(color_r);
        fieldPacker.addF32(color_g);
        fieldPacker.addF32(color_b);
        fieldPacker.addF32(opacity);
        fieldPacker.addI32(filterType);
        fieldPacker.addBoolean(noBackground);
        fieldPacker.skip(3);
        fieldPacker.addF32(aspect);
        invoke(0, fieldPacker);
    }

    public synchronized void setCenterAllocation(Allocation centerAllocation) {
        // Binds exported global slot 2; CameraController passes the frame or bitmap to be filtered
        // here.
        setVar(2, centerAllocation);
        this.centerAllocation = centerAllocation;
    }

    public synchronized void setOutputAllocation(Allocation outputAllocation) {
        // Binds global slot 3; CameraController sets it only for filter type 4, and the binding
        // stays in the script for later runs.
        setVar(3, outputAllocation);
        this.outputAllocation = outputAllocation;
    }

    public void runOn(Allocation outputAllocation) {
        if (!outputAllocation.getType().getElement().isCompatible(this.rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(0, (Allocation) null, outputAllocation, null);
    }
}
