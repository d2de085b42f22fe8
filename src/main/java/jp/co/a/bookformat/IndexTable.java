/*
 * Parses a Record into IndexEntry entries, each read little-endian from an equal-size slice of the
 * record's bytes. The record's kind, width, height and extra are kept as entryCount, offset, size
 * and tag.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class IndexTable {
    public long offset;
    public long size;
    public Object tag;
    public long entryCount;
    public IndexEntry[] entries;

    public IndexTable() {
    }

    public IndexTable(Record record) {
        parse(record);
    }

    private void parse(Record record) {
        if (record != null) {
            this.entryCount = record.kind;
            this.offset = record.width;
            this.size = record.height;
            this.tag = record.extra;
            // A zero count leaves entries null, and a null record leaves every field at its
            // default.
            if (this.entryCount != 0) {
                byte[] data = (byte[]) record.data;
                // The fields read below take 44 bytes, eight ints and six shorts; a negative count
                // or one above length/44 is rejected.
                if (this.entryCount < 0 || this.entryCount > data.length / 44) {
                    throw new IllegalArgumentException("invalid entry count: " + this.entryCount);
                }
                // With 88 bytes and 2 entries the slices are 44 bytes each, at 0 and 44; bytes
                // left over after count times block are never read.
                int block = (int) (data.length / this.entryCount);
                int pos = 0;
                this.entries = new IndexEntry[(int) this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.entries[i] = new IndexEntry();
                    IndexEntry e = this.entries[i];

                    ByteBuffer buffer = ByteBuffer.wrap(data, pos, block);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    e.id = buffer.getInt();
                    e.offset = buffer.getInt();
                    e.bounds.left = buffer.getShort();
                    e.bounds.top = buffer.getShort();
                    e.bounds.right = buffer.getShort();
                    e.bounds.bottom = buffer.getShort();
                    e.flags = buffer.getInt();
                    e.kind = buffer.getInt();
                    e.reserved = buffer.getInt();
                    e.width = buffer.getShort();
                    e.height = buffer.getShort();
                    e.stride = buffer.getInt();
                    e.extra = buffer.getInt();
                    e.checksum = buffer.getInt();
                    pos += block;
                    ++i;
                }
            }
        }
    }
}
