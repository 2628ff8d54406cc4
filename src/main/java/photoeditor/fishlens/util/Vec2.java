/*
 * A mutable two-component float vector. Most operations change this instance in place; subtract
 * returns a new vector and leaves both operands as they were.
 */
package photoeditor.fishlens.util;

public class Vec2 {
    public float x, y;

    public Vec2() {
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    private float square(float a) {
        return a * a;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * divide(2) turns (4, 6) into (2, 3). A zero argument gives infinite or NaN components.
     */
    public void divide(float divisor) {
        x /= divisor;
        y /= divisor;
    }

    public void add(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public void add(Vec2 other) {
        x += other.x;
        y += other.y;
    }

    /**
     * Euclidean distance: from (0, 0) to (3, 4) it gives sqrt(9 + 16) = 5.
     */
    public float distance(Vec2 other) {
        return (float) Math.sqrt(square(x - other.x) + square(y - other.y));
    }

    /**
     * Each axis is scaled on its own, so (2, 3) times (2, 0.5) becomes (4, 1.5).
     */
    public void multiply(float factorX, float factorY) {
        x *= factorX;
        y *= factorY;
    }

    public Vec2 subtract(Vec2 other) {
        return new Vec2(x - other.x, y - other.y);
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float dot(Vec2 other) {
        return x * other.x + y * other.y;
    }

    public void copyFrom(Vec2 other) {
        x = other.x;
        y = other.y;
    }
}
