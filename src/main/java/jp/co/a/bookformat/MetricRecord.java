/*
 * Holds seven values read from one little-endian slice of a table's bytes.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MetricRecord {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int advance;
    public int bearing;
    public int flags;

    /**
     * Reads seven signed shorts (14 bytes) starting at pos; block sets the slice limit, so a block
     * under 14 throws BufferUnderflowException.
     */
    public final void read(byte[] data, int pos, int block) {
        ByteBuffer buffer = ByteBuffer.wrap(data, pos, block);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.left = buffer.getShort();
        this.top = buffer.getShort();
        this.right = buffer.getShort();
        this.bottom = buffer.getShort();
        this.advance = buffer.getShort();
        this.bearing = buffer.getShort();
        this.flags = buffer.getShort();
    }
}
