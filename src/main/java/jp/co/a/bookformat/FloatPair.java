/*
 * A mutable pair of x and y float ratios, both starting at 0.
 */
package jp.co.a.bookformat;

public final class FloatPair {
    public float ratioX = 0.0f;
    public float ratioY = 0.0f;
}
