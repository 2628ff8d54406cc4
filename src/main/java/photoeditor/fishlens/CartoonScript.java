/*
 * Wraps the RenderScript kernel in the raw resource cartoon_edge_detector. Callers bind the source
 * through setInputAllocation, pass colour settings through setParameters, then call runOn, which
 * runs kernel slot 0 into a U8_4 output; CameraController uses it as the second pass after
 * FisheyeScript.
 */
package photoeditor.fishlens;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class CartoonScript extends ScriptC {
    private Element allocationElement;
    private Element float2Element;
    private Element float4Element;
    private Element intElement;
    private Allocation inputAllocation;
    private Element rgbaElement;

    public CartoonScript(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("cartoon_edge_detector", "raw", rs.getApplicationContext().getPackageName()));
    }

    public CartoonScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        this.allocationElement = Element.ALLOCATION(rs);
        this.intElement = Element.I32(rs);
        this.float2Element = Element.F32_2(rs);
        this.float4Element = Element.F32_4(rs);
        this.rgbaElement = Element.U8_4(rs);
    }

    public void setParameters(float red, float green, float blue, float opacity, boolean useTransparent) {
        // The 20 bytes are four 4-byte floats (16), one boolean byte and 3 padding bytes, filled
        // in field order before invoking the script's function 0.
        FieldPacker fieldPacker = new FieldPacker(20);
        fieldPacker.addF32(red);
        fieldPacker.addF32(green);
        fieldPacker.addF32(blue);
        fieldPacker.addF32(opacity);
        fieldPacker.addBoolean(useTransparent);
        fieldPacker.skip(3);
        invoke(0, fieldPacker);
    }

    public synchronized void setInputAllocation(Allocation inputAllocation) {
        // Binds exported global slot 0 so the kernel has its source; it must be set before runOn.
        setVar(0, inputAllocation);
        this.inputAllocation = inputAllocation;
    }

    public void runOn(Allocation outputAllocation) {
        // Rejects outputs whose element is not four unsigned bytes per cell; no input is passed to
        // forEach, so the source comes only from setInputAllocation.
        if (!outputAllocation.getType().getElement().isCompatible(this.rgbaElement)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(0, (Allocation) null, outputAllocation, null);
    }
}
