/*
 * Loads the RenderScript kernel stored as the raw resource named change_background_filter and
 * creates the element types for its data; it adds no methods of its own.
 */
package photoeditor.fishlens;

import android.content.res.Resources;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class BackgroundScript extends ScriptC {
    private Element allocationElement;
    private Element float2Element;
    private Element float4Element;
    private Element rgbaElement;
    private Element uint32Element;

    public BackgroundScript(RenderScript rs) {
        // Finds the resource id by name in the application's package at run time; getIdentifier
        // gives 0 when no such resource exists.
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("change_background_filter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public BackgroundScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        this.float4Element = Element.F32_4(rs);
        this.allocationElement = Element.ALLOCATION(rs);
        this.uint32Element = Element.U32(rs);
        this.float2Element = Element.F32_2(rs);
        this.rgbaElement = Element.U8_4(rs);
    }
}
