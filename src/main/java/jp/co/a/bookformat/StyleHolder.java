/*
 * Wraps one TextStyle, created together with the holder.
 */
package jp.co.a.bookformat;

public final class StyleHolder {
    public TextStyle style = new TextStyle();
}
