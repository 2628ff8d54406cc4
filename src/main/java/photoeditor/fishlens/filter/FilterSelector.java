package photoeditor.fishlens.filter;

/**
 * Receives the filter the preview draws next.
 */
public interface FilterSelector {
    void setFilter(ShaderFilter filter);
}
