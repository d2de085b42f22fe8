/*
 * Six int fields filled from signed 16-bit values by GlyphTable2.
 */
package jp.co.a.bookformat;

public final class Glyph2 {
    public int glyphId;
    public int advance;
    public int bearingX;
    public int bearingY;
    public int width;
    public int height;
}
