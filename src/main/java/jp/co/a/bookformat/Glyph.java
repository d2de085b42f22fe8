/*
 * Per-glyph metrics filled by GlyphTable from six little-endian shorts.
 */
package jp.co.a.bookformat;

public final class Glyph {
	public int xMin;
	public int yMin;
	public int xMax;
	public int yMax;
	public int advance;
	public int lsb;
}
