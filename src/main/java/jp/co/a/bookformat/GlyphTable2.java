/*
 * Parses a Record into Glyph2 entries, each read as six signed little-endian shorts from an
 * equal-size slice of the record's bytes. The record's kind, width, height and extra become
 * entryCount, offset, size and tag.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GlyphTable2 {
    public long offset;
    public long size;
    public Object tag;
    public long entryCount;
    public Glyph2[] entries;

    public GlyphTable2() {
    }

    public GlyphTable2(Record record) {
        parse(record);
    }

    private void parse(Record record) {
        if (record != null) {
            this.entryCount = record.kind;
            this.offset = record.width;
            this.size = record.height;
            this.tag = record.extra;
            if (this.entryCount != 0) {
                byte[] data = (byte[]) record.data;
                // Six shorts make 12 bytes, the smallest slice allowed; a negative count or one
                // above length/12 is rejected, and a zero count leaves entries null.
                if (this.entryCount < 0 || this.entryCount > data.length / 12) {
                    throw new IllegalArgumentException("invalid entry count: " + this.entryCount);
                }
                // With 30 bytes and 2 entries each slice is 15 bytes, and only its first 12 are
                // read.
                int block = (int) (data.length / this.entryCount);
                int pos = 0;
                this.entries = new Glyph2[(int) this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.entries[i] = new Glyph2();
                    Glyph2 g = this.entries[i];
                    ByteBuffer buffer = ByteBuffer.wrap(data, pos, block);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    g.glyphId = buffer.getShort();
                    g.advance = buffer.getShort();
                    g.bearingX = buffer.getShort();
                    g.bearingY = buffer.getShort();
                    g.width = buffer.getShort();
                    g.height = buffer.getShort();
                    pos += block;
                    ++i;
                }
            }
        }
    }
}
