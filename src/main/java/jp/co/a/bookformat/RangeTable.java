/*
 * Parses a Record into Range entries of one int and four shorts, read little-endian from
 * equal-size slices of the record's bytes. The record's kind, width, height and extra become
 * entryCount, offset, size and tag.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RangeTable {
    public long offset;
    public long size;
    public Object tag;
    public long entryCount;
    public Range[] entries;

    /**
     * Both constructors are package-private, so tables are built only from inside this package.
     */
    RangeTable() {
    }

    RangeTable(Record record) {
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
                // One int and four shorts make 12 bytes; a negative count or one above length/12
                // is rejected, and zero leaves entries null.
                if (this.entryCount < 0 || this.entryCount > data.length / 12) {
                    throw new IllegalArgumentException("invalid entry count: " + this.entryCount);
                }
                int block = (int) (data.length / this.entryCount);
                int pos = 0;
                this.entries = new Range[(int) this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.entries[i] = new Range();
                    Range r = this.entries[i];
                    ByteBuffer b = ByteBuffer.wrap(data, pos, block);
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    // The signed int widens to long, so key can be negative.
                    r.key = b.getInt();
                    r.startValue = b.getShort();
                    r.endValue = b.getShort();
                    r.step = b.getShort();
                    r.weight = b.getShort();
                    pos += block;
                    ++i;
                }
            }
        }
    }
}
