/*
 * Parses a Record into EntryInfo entries of six signed little-endian shorts each, read from
 * equal-size slices of the record's bytes. The record's kind, width, height and extra become
 * entryCount, offset, size and tag.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SizeTable {
    public long offset;
    public long size;
    public Object tag;
    public long entryCount;
    public EntryInfo[] entries;

    public SizeTable() {
    }

    public SizeTable(Record record) {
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
                // above length/12 is rejected, and zero leaves entries null.
                if (this.entryCount < 0 || this.entryCount > data.length / 12) {
                    throw new IllegalArgumentException("invalid entry count: " + this.entryCount);
                }
                // With 36 bytes and 3 entries each slice is 12 bytes, starting at 0, 12 and 24.
                int block = (int) (data.length / this.entryCount);
                int pos = 0;
                this.entries = new EntryInfo[(int) this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.entries[i] = new EntryInfo();
                    EntryInfo e = this.entries[i];

                    ByteBuffer b = ByteBuffer.wrap(data, pos, block);
                    b.order(ByteOrder.LITTLE_ENDIAN);

                    e.code = b.getShort();
                    e.column = b.getShort();
                    e.row = b.getShort();
                    e.width = b.getShort();
                    e.height = b.getShort();
                    e.padding = b.getShort();
                    pos += block;
                    ++i;
                }
            }
        }
    }
}
