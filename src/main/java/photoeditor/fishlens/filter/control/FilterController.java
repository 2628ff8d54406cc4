package photoeditor.fishlens.filter.control;

import photoeditor.fishlens.filter.ShaderFilter;

/**
 * Sets one filter's strength from the seek bar.
 */
public class FilterController {

    private final ShaderFilter filter;

    public FilterController(ShaderFilter filter) {
        this.filter = filter;
    }

    /**
     * Progress 0..100 becomes the parameter -1..1, e.g. 50 gives 0 and 75 gives 0.5.
     */
    public void setProgress(int progress) {
        filter.setParameter(toParameter(progress));
    }

    /**
     * A hair above progress / 50 - 1, so that the (int) casts that map a parameter back onto the
     * bar give the same progress again (20 / 50f - 1 alone comes back as 19).
     */
    public static float toParameter(int progress) {
        return (progress + 1e-4f) / 50f - 1;
    }
}
