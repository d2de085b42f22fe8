/*
 * Splits a Record's bytes into equal slices, each read little-endian into a Section.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SectionTable {
	public long sectionCount;
	public Section[] sections;

	public long unitSize;
	public long totalSize;
	public Object extra;

	public SectionTable() {
	}

	public SectionTable(Record data) {
		parse(data);
	}

	private void parse(Record data) {
		if (data != null) {
			// kind gives the number of sections, and width and height become unitSize and
			// totalSize.
			sectionCount = data.kind;
			unitSize = data.width;
			totalSize = data.height;
			extra = data.extra;
			if (sectionCount != 0) {
				byte[] bytes = (byte[]) data.data;
				// Stride example: 60 bytes over 3 sections gives 20 bytes each, exactly the size
				// of one section's fields.
				int width = (int) (bytes.length / sectionCount);
				int count = (int) sectionCount;
				sections = new Section[count];

				int offset = 0;
				for (int i = 0; i < count; i++) {
					sections[i] = new Section();

					Section s = sections[i];
					ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, width);
					buffer.order(ByteOrder.LITTLE_ENDIAN);

					// The signed ints widen to long, so stored values of 2^31 or more come out
					// negative.
					s.offset = buffer.getInt();

					s.size = buffer.getInt();

					s.flags = buffer.getInt();

					// 参照値は読み飛ばし、保持しない
					s.data = buffer.getInt();
					s.data = null;

					s.index = buffer.getShort();

					s.count = buffer.getShort();

					offset += width;
				}
			}
		}
	}

}
