/*
 * Generic record: kind, data, dimensions and extra, with reset and shallow copy.
 */
package jp.co.a.bookformat;

public final class Record {
	public int kind;
	public Object data;
	public int width;
	public int height;
	public Object extra;

	public final void reset() {
		this.kind = 0;
		this.data = null;
		this.width = 0;
		this.height = 0;
		this.extra = null;
	}

	public final void copyFrom(Record record) {
		// Shallow copy: data and extra are shared with the source, not duplicated; a null source
		// throws.
		kind = record.kind;
		data = record.data;
		width = record.width;
		height = record.height;
		extra = record.extra;
	}
}
