/*
 * Parses a Record into Chunk entries, each read little-endian from an equal-size slice of the
 * record's bytes. The record's kind, width, height and extra become entryCount, offset, size and
 * tag.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ChunkTable {
    public long offset;
    public long size;
    public Object tag;
    public long entryCount;
    public Chunk[] entries;

    public ChunkTable() {
    }

    public ChunkTable(Record record) {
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
                // Each entry needs at least 20 bytes (four ints and two shorts), so a 100-byte
                // record allows at most 5 entries.
                if (this.entryCount < 0 || this.entryCount > data.length / 20) {
                    throw new IllegalArgumentException("invalid entry count: " + this.entryCount);
                }
                // With 100 bytes and 4 entries block is 25, so slices start at 0, 25, 50 and 75
                // and each is read from its first 20 bytes; bytes past count times block are
                // ignored.
                int block = (int) (data.length / this.entryCount);
                int pos = 0;
                this.entries = new Chunk[(int) this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.entries[i] = new Chunk();
                    Chunk ch = this.entries[i];
                    ByteBuffer buffer = ByteBuffer.wrap(data, pos, block);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Signed ints widen to long, so a value with the top bit set becomes negative.
                    ch.offset = buffer.getInt();
                    ch.size = buffer.getInt();
                    ch.flags = buffer.getInt();
                    // the stored data value is skipped over and not kept
                    ch.data = buffer.getInt();
                    ch.data = null;
                    // width and height keep their raw signed 16-bit values.
                    ch.width = buffer.getShort();
                    ch.height = buffer.getShort();
                    pos += block;
                    ++i;
                }
            }
        }
    }
}
