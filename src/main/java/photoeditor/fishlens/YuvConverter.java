/*
 * Converts NV21 camera frames to RGBA with the RenderScript YUV intrinsic and exposes the pixels
 * in a shared int buffer. allocate must run first to size both allocations and the buffer. convert
 * copies each frame in, runs the intrinsic and copies the pixels out under bufferLock, so code
 * that reads intBuffer while holding that lock sees a whole frame.
 */
package photoeditor.fishlens;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import java.nio.IntBuffer;

public class YuvConverter {

    public static Object bufferLock = new Object();
    static ScriptIntrinsicYuvToRGB yuvIntrinsic;
    public static IntBuffer intBuffer;
    RenderScript renderScript;
    public Allocation nv21Allocation;
    public Allocation rgbaAllocation;
    int logCount = 5;

    public YuvConverter(RenderScript renderscript) {
        this.renderScript = renderscript;
        yuvIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    public void allocate(int width, int height) {
        // NV21 takes 1.5 bytes per pixel, so 640 by 480 gives 640*3*480/2 = 460800 bytes; the RGBA
        // side holds one 32-bit int per pixel, matching the int buffer.
        nv21Allocation = Allocation.createTyped(renderScript, new Type.Builder(renderScript, Element.U8(renderScript)).setX(width * 3 * height / 2).create(), Allocation.USAGE_SCRIPT);
        rgbaAllocation = Allocation.createTyped(renderScript, new Type.Builder(renderScript, Element.I32(renderScript)).setX(width).setY(height).create(), Allocation.USAGE_SCRIPT);
        intBuffer = IntBuffer.allocate(width * height);
        Log.e("TEST", "nv21_Allocation init size: " + nv21Allocation.getBytesSize());
        Log.e("TEST", "rgba_Allocation init size: " + rgbaAllocation.getBytesSize());
        Log.e("TEST", "mGLRgbBuffer init size: " + intBuffer.array().length);
    }

    public void convert(byte[] nv21_data) {
        // logCount starts at 5 and drops by one per call, so sizes and copy errors are logged only
        // for the first five frames.
        if (logCount > 0) {
            Log.e("TEST", "nv21_data preview size: " + nv21_data.length);
            Log.e("TEST", "nv21_Allocation preview size: " + nv21Allocation.getBytesSize());
            Log.e("TEST", "rgba_Allocation preview size: " + rgbaAllocation.getBytesSize());
        }
        // copyFromUnchecked takes the raw bytes without checking them against the allocation's
        // element type.
        nv21Allocation.copyFromUnchecked(nv21_data);
        yuvIntrinsic.setInput(nv21Allocation);
        yuvIntrinsic.forEach(rgbaAllocation);
        synchronized (bufferLock) {
            if (logCount > 0)
                Log.e("TEST", "mGLRgbBuffer preview size: " + intBuffer.array().length);
            if (intBuffer != null) {
                try {
                    rgbaAllocation.copyTo(intBuffer.array());
                } catch (Exception e) {
                    if (logCount > 0)
                        e.printStackTrace();
                }
                if (logCount > 0)
                    Log.e("TEST", "after copy of preview data");
            }
            renderScript.finish();
        }
        logCount--;

    }
}
