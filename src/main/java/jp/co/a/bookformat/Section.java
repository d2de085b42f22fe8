/*
 * One SectionTable entry; SectionTable's parse always leaves data null.
 */
package jp.co.a.bookformat;

public final class Section {
	public long offset;
	public long size;
	public long flags;
	public Object data;
	public short index;
	public short count;
}
