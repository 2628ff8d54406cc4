package photoeditor.fishlens.Share;

import photoeditor.fishlens.util.Vec2;

/**
 * A frame in view pixels: its origin and the view vectors of its unit x and y axes. update()
 * must follow any change to them.
 */
public class CoordinateFrame {
    public Vec2 origin = new Vec2(0, 0);
    public Vec2 xAxis = new Vec2(1, 0);
    public Vec2 yAxis = new Vec2(0, 1);
    // Rows of the inverse of the matrix whose columns are xAxis and yAxis.
    private final Vec2 inverseX = new Vec2(1, 0);
    private final Vec2 inverseY = new Vec2(0, 1);

    public void update() {
        float det = xAxis.x * yAxis.y - yAxis.x * xAxis.y;
        inverseX.set(yAxis.y / det, -yAxis.x / det);
        inverseY.set(-xAxis.y / det, xAxis.x / det);
    }

    /**
     * Maps a point in view pixels to this frame: with origin (0, 219) and unit axes, the view
     * point (10, 229) gives (10, 10).
     */
    public Vec2 toLocal(Vec2 viewPoint) {
        Vec2 d = viewPoint.subtract(origin);
        return new Vec2(inverseX.dot(d), inverseY.dot(d));
    }
}
