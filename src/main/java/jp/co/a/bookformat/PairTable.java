/*
 * Parses a Record into Pair2 entries of two signed little-endian ints each, taken from equal-size
 * slices of the record's bytes. The record's kind, width, height and extra become entryCount,
 * offset, size and tag.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PairTable {
    public long offset;
    public long size;
    public Object tag;
    public long entryCount;
    public Pair2[] entries;

    public PairTable() {
    }

    public PairTable(Record record) {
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
                // Two ints make 8 bytes, the smallest slice allowed; zero leaves entries null.
                if (this.entryCount < 0 || this.entryCount > data.length / 8) {
                    throw new IllegalArgumentException("invalid entry count: " + this.entryCount);
                }
                // With 20 bytes and 2 entries each slice is 10 bytes, and only its first 8 are
                // read.
                int block = (int) (data.length / this.entryCount);
                int pos = 0;
                this.entries = new Pair2[(int) this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.entries[i] = new Pair2();
                    Pair2 e = this.entries[i];
                    ByteBuffer b = ByteBuffer.wrap(data, pos, block);
                    b.order(ByteOrder.LITTLE_ENDIAN);
                    // Signed ints widen to long, so a value with the top bit set is negative.
                    e.low = b.getInt();
                    e.high = b.getInt();
                    pos += block;
                    ++i;
                }
            }
        }
    }
}
