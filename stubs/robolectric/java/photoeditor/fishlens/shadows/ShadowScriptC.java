// Stand-in for the device's RenderScript driver, for tests only: Robolectric's runtime gives id 0
// for every ScriptC, so the ScriptC constructor throws "Loading of ScriptC script failed.". This
// shadow lets scripts load; their invoke/setVar/forEach stay the runtime's no-ops.
package photoeditor.fishlens.shadows;

import android.content.res.Resources;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScriptC.class)
public class ShadowScriptC {

    /**
     * Gives a non-zero script id. A raw resource that does not exist still throws
     * Resources.NotFoundException, as on a device. The real method is not called: Robolectric
     * reports every compat change on, so it would refuse ScriptC as for apps targeting API 36+.
     */
    @Implementation
    protected static long internalCreate(RenderScript rs, Resources resources, int resourceID) {
        resources.getResourceEntryName(resourceID);
        return 1;
    }
}
