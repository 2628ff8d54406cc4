package photoeditor.fishlens.resource;

import java.util.ArrayList;
import java.util.List;

import photoeditor.fishlens.CameraActivity;
import photoeditor.fishlens.filter.FilterRenderer;
import photoeditor.fishlens.filter.ShaderFilter;

/**
 * Keeps the filters in use and frees their GL programs when they are released.
 */
public class FilterResources {

    private static final List<ShaderFilter> filters = new ArrayList<>();

    public static void register(ShaderFilter[] filterList) {
        for (final ShaderFilter filter : filterList) {
            if (filter != null && !filters.contains(filter)) {
                filters.add(filter);
            }
        }
    }

    /**
     * A filter with a program is destroyed on the renderer's GL thread; when that thread draws no
     * more, the program goes with its GL context.
     */
    public static void release(ShaderFilter[] filterList) {
        FilterRenderer renderer = CameraActivity.filterRenderer;
        for (final ShaderFilter filter : filterList) {
            if (filter == null) {
                continue;
            }
            if (filter.isInitialized && renderer != null) {
                renderer.runOnGlThread(new Runnable() {
                    @Override
                    public void run() {
                        filter.destroy();
                    }
                });
            }
            filters.remove(filter);
        }
    }
}
