/*
 * Splits a Record's byte array into equal-width slices, one little-endian Glyph per slice.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GlyphTable {
	public long count;
	public Glyph[] entries;

	public long unitSize;
	public long totalSize;
	public Object extra;

	public GlyphTable() {
	}

	public GlyphTable(Record data) {
		parse(data);
	}

	private void parse(Record data) {
		if (data != null) {
			// The record's kind is the glyph count, and width and height are stored as unitSize
			// and totalSize.
			count = data.kind;
			unitSize = data.width;
			totalSize = data.height;
			extra = data.extra;
			// With a count of 0, entries stays null.
			if (count != 0) {
				byte[] bytes = (byte[]) data.data;
				// Integer stride: 36 bytes over 3 glyphs gives 12 bytes each; leftover bytes are
				// ignored, and a stride under 12 underflows.
				int width = (int) (bytes.length / count);
				int size = (int) count;
				entries = new Glyph[size];

				int offset = 0;
				for (int i = 0; i < size; i++) {
					entries[i] = new Glyph();

					Glyph e = entries[i];
					ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, width);
					buffer.order(ByteOrder.LITTLE_ENDIAN);

					// The shorts are signed, so values above 32767 read as negative.
					e.xMin = buffer.getShort();
					e.yMin = buffer.getShort();
					e.xMax = buffer.getShort();
					e.yMax = buffer.getShort();
					e.advance = buffer.getShort();
					e.lsb = buffer.getShort();

					offset += width;
				}
			}
		}
	}
}
