/*
 * Plain mutable holder of an extra Record plus four integer fields.
 */
package jp.co.a.bookformat;

public final class Entry {
	public Record extra;
	public int series;
	public int tag;
	public int offset;
	public int size;
}
