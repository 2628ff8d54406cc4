package photoeditor.fishlens.gpu.filter;

import photoeditor.fishlens.CameraController;
import photoeditor.fishlens.filter.control.FilterController;

/**
 * Sets the current filter's strength from a seek bar progress.
 */
public class FilterAdjuster extends FilterController {

    public FilterAdjuster(CameraController controller) {
        super(CameraController.currentFilter);
    }

    public void adjust(int progress) {
        setProgress(progress);
    }
}
