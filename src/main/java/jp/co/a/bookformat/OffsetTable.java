/*
 * Parses a Record into MetricRecord entries, handing each equal-size slice of the record's bytes
 * to MetricRecord.read. The record's kind, width, height and extra are kept as entryCount, offset,
 * size and tag.
 */
package jp.co.a.bookformat;

public final class OffsetTable {
    public long offset;
    public long size;
    public Object tag;
    public long entryCount;
    public MetricRecord[] entries;

    public OffsetTable() {
    }

    public OffsetTable(Record record) {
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
                // 14 matches the seven shorts MetricRecord.read consumes; a negative count or one
                // above length/14 is rejected, and zero leaves entries null.
                if (this.entryCount < 0 || this.entryCount > data.length / 14) {
                    throw new IllegalArgumentException("invalid entry count: " + this.entryCount);
                }
                int block = (int) (data.length / this.entryCount);
                int pos = 0;
                this.entries = new MetricRecord[(int) this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.entries[i] = new MetricRecord();
                    this.entries[i].read(data, pos, block);
                    pos += block;
                    ++i;
                }
            }
        }
    }
}
