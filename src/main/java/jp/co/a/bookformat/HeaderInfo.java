/*
 * Parses a Record into SubEntry entries and splits the record's width and height into low and high
 * 16-bit halves. Each entry is read little-endian from an equal-size slice of the record's bytes.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class HeaderInfo {
    public int entriesPerPage;
    public int highWidth;
    public int lowHeight;
    public int highHeight;
    public Object tag;
    public long entryCount;
    public SubEntry[] entries;

    public HeaderInfo() {
    }

    public HeaderInfo(Record record) {
        parse(record);
    }

    private void parse(Record record) {
        if (record != null) {
            this.entryCount = record.kind;
            // width and height each pack two 16-bit values
            this.entriesPerPage = 65535 & record.width;
            // >> binds tighter than &, so the value is shifted first and then masked. Ones shifted
            // in from a negative value are cut off by the mask. Width 196610 gives entriesPerPage 2
            // and highWidth 3.
            this.highWidth = (65535 & record.width >> 16);
            // Height splits the same way: height 65537 gives lowHeight 1 and highHeight 1.
            this.lowHeight = 65535 & record.height;
            this.highHeight = (65535 & record.height >> 16);
            this.tag = record.extra;
            if (this.entryCount != 0) {
                byte[] data = (byte[]) record.data;
                // Two ints and four shorts make 16 bytes, the smallest slice allowed; a negative
                // count or one above length/16 is rejected, and zero leaves entries null.
                if (this.entryCount < 0 || this.entryCount > data.length / 16) {
                    throw new IllegalArgumentException("invalid entry count: " + this.entryCount);
                }
                // With 48 bytes and 2 entries the slices are 24 bytes each, at 0 and 24, and each
                // is read from its first 16 bytes.
                int block = (int) (data.length / this.entryCount);
                int pos = 0;
                this.entries = new SubEntry[(int) this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.entries[i] = new SubEntry();
                    SubEntry e = this.entries[i];

                    ByteBuffer buffer = ByteBuffer.wrap(data, pos, block);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    e.offset = buffer.getInt();
                    e.chunkIndex = buffer.getInt();
                    // Signed shorts widen to int, so a stored 0xFFFF reads as -1.
                    e.columns = buffer.getShort();
                    e.rows = buffer.getShort();
                    e.first = buffer.getShort();
                    e.last = buffer.getShort();
                    pos += block;
                    ++i;
                }
            }
        }
    }
}
