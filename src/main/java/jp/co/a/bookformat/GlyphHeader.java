/*
 * Decodes a fixed binary header into fields and Android Rects: counts, six rectangles, scale and
 * offset shorts, tags, data size and offset, a ShortPair, and twelve trailing ints. Reading uses
 * ByteBuffer's default big-endian order and runs strictly in declaration order, so moving a read
 * shifts every later field.
 */
package jp.co.a.bookformat;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public final class GlyphHeader {
	int size;
	int offset;
	int code;
	int flags;
	Rect bounds;
	short kind;
	Rect cropRect;
	Rect clipRect;
	Rect viewRect;
	Rect dirtyRect;
	Rect safeRect;
	short scaleX;
	short scaleY;
	short offsetX;
	short offsetY;
	short stretchX;
	short stretchY;
	short bookMode;
	int timestamp;
	short weight;
	short style;
	short reserved1;
	short reserved2;
	short reserved3;
	short[] tags;
	short count;
	int dataSize;
	int dataOffset;
	ShortPair payload;
	int extra;
	int[] values;

	/**
	 * A null array leaves every field at its default, with all rectangles null.
	 */
	public GlyphHeader(byte[] packed) {
		if (packed != null) {
			ByteBuffer buffer = ByteBuffer.wrap(packed, 0,
					packed.length + 0);
			// The offset field doubles as a running byte counter, so after parsing it holds 164,
			// not a value read from the data.
			offset = 0;
			size = buffer.getInt();
			offset += 4;
			code = buffer.getInt();
			offset += 4;
			flags = buffer.getInt();
			offset += 4;
			bounds = new Rect(0, 0, 0, 0);
			// Each rectangle is read as top, left, bottom, right, which is not the order of Rect's
			// constructor; the shorts are sign-extended into the int fields.
			bounds.top = buffer.getShort();
			offset += 2;
			bounds.left = buffer.getShort();
			offset += 2;
			bounds.bottom = buffer.getShort();
			offset += 2;
			bounds.right = buffer.getShort();
			offset += 2;

			kind = buffer.getShort();
			offset += 2;

			cropRect = new Rect(0, 0, 0, 0);
			cropRect.top = buffer.getShort();
			offset += 2;
			cropRect.left = buffer.getShort();
			offset += 2;
			cropRect.bottom = buffer.getShort();
			offset += 2;
			cropRect.right = buffer.getShort();
			offset += 2;

			clipRect = new Rect(0, 0, 0, 0);
			clipRect.top = buffer.getShort();
			offset += 2;
			clipRect.left = buffer.getShort();
			offset += 2;
			clipRect.bottom = buffer.getShort();
			offset += 2;
			clipRect.right = buffer.getShort();
			offset += 2;

			viewRect = new Rect(0, 0, 0, 0);
			viewRect.top = buffer.getShort();
			offset += 2;
			viewRect.left = buffer.getShort();
			offset += 2;
			viewRect.bottom = buffer.getShort();
			offset += 2;
			viewRect.right = buffer.getShort();
			offset += 2;

			dirtyRect = new Rect(0, 0, 0, 0);
			dirtyRect.top = buffer.getShort();
			offset += 2;
			dirtyRect.left = buffer.getShort();
			offset += 2;
			dirtyRect.bottom = buffer.getShort();
			offset += 2;
			dirtyRect.right = buffer.getShort();
			offset += 2;

			safeRect = new Rect(0, 0, 0, 0);
			safeRect.top = buffer.getShort();
			offset += 2;
			safeRect.left = buffer.getShort();
			offset += 2;
			safeRect.bottom = buffer.getShort();
			offset += 2;
			safeRect.right = buffer.getShort();
			offset += 2;

			scaleX = buffer.getShort();
			offset += 2;
			scaleY = buffer.getShort();
			offset += 2;
			offsetX = buffer.getShort();
			offset += 2;
			offsetY = buffer.getShort();
			offset += 2;
			stretchX = buffer.getShort();
			offset += 2;
			stretchY = buffer.getShort();
			offset += 2;
			bookMode = buffer.getShort();
			offset += 2;
			timestamp = buffer.getInt();
			offset += 4;
			weight = buffer.getShort();
			offset += 2;
			style = buffer.getShort();
			offset += 2;
			reserved1 = buffer.getShort();
			offset += 2;
			reserved2 = buffer.getShort();
			offset += 2;
			reserved3 = buffer.getShort();
			offset += 2;

			{
				// The four tags start at byte 90 and end at 98.
				tags = new short[4];
				for (int i = 0; i < 4; ++i) {
					tags[i] = buffer.getShort();
					offset += 2;
				}
			}
			count = buffer.getShort();
			offset += 2;
			dataSize = buffer.getInt();
			offset += 4;
			dataOffset = buffer.getInt();
			offset += 4;
			{
				payload = new ShortPair();
				payload.width = buffer.getShort();
				offset += 2;
				payload.height = buffer.getShort();
				offset += 2;
			}
			extra = buffer.getInt();
			offset += 4;
			{
				// The twelve ints are the final 48 bytes, from byte 116 to 164.
				values = new int[12];
				for (int i = 0; i < 12; ++i) {
					values[i] = buffer.getInt();
					offset += 4;
				}
			}
		}
	}
}
