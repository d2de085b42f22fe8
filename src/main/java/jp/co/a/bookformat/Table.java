/*
 * Plain holder of ranges, byte-sized settings, and an array of Pair sections.
 */
package jp.co.a.bookformat;

public final class Table {
	public long start;
	public long end;
	public byte kind;
	public byte format;
	public byte mode;
	public byte align;
	public long offset;
	public long length;
	public Pair[] sections;
}
