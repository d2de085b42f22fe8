package jp.co.a.bookformat;

import java.nio.ByteBuffer;

/**
 * A 528-byte record. It holds a 4-byte id, a 256-byte name, a float, four shorts and a float
 * (276 bytes), then the reserved bytes; an older 260-byte record holds the id and the name. It uses ByteBuffer's default big-endian order, unlike the
 * little-endian tables.
 */
public final class FileInfo {
    public long id;
    public String name;
    public float scale;
    public short widthCode;
    public short heightCode;
    public short styleCode;
    public short colorCode;
    public float weight;
    public byte[] reserved = new byte[252];

    /**
     * The name ends at the first zero byte or at the array end. If decoding throws, the result is
     * an empty string.
     */
    private static String readCString(byte[] arr) {
        int length = 0;
        while (length < arr.length && arr[length] != 0) {
            ++length;
        }
        String encoded = "";
        try {
            encoded = new String(arr, 0, length, "UTF-8");
        } catch (Exception ignored) {
        }
        return encoded;
    }

    public final void load(byte[] data) {
        ByteBuffer buf = ByteBuffer.wrap(data);

        byte[] nameBuf = new byte[256];
        // The int is read unsigned, so an id with the top bit set stays positive.
        this.id = buf.getInt() & 0xFFFFFFFFL;
        buf.get(nameBuf);
        // An older 260-byte record ends after the name; the caller sets its scale.
        if (buf.hasRemaining()) {
            this.scale = buf.getFloat();
            this.widthCode = buf.getShort();
            this.heightCode = buf.getShort();
            this.styleCode = buf.getShort();
            this.colorCode = buf.getShort();
            this.weight = buf.getFloat();
            // exactly reserved.length bytes are read into reserved.
            buf.get(this.reserved);
        }
        this.name = readCString(nameBuf);
    }

    /**
     * A name longer than 256 UTF-8 bytes is cut at byte 256, even inside a character. A shorter
     * name is zero-padded, and a name of exactly 256 bytes has no terminating zero.
     */
    public final byte[] reset() {
        byte[] nameBuf = new byte[256];
        try {
            byte[] source = name.getBytes("UTF-8");
            for (int i = 0; i < nameBuf.length; ++i) {
                nameBuf[i] = 0;
                if (i < source.length) {
                    nameBuf[i] = source[i];
                }
            }
        } catch (Exception ignored) {
        }
        // 528 minus 276 leaves room for 252 reserved bytes.
        byte[] buffer = new byte[528];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // Only the low 32 bits of id are written.
        byteBuffer.putInt((int) this.id);
        byteBuffer.put(nameBuf);
        byteBuffer.putFloat(this.scale);
        byteBuffer.putShort(this.widthCode);
        byteBuffer.putShort(this.heightCode);
        byteBuffer.putShort(this.styleCode);
        byteBuffer.putShort(this.colorCode);
        byteBuffer.putFloat(this.weight);
        byteBuffer.put(this.reserved);
        return buffer;
    }
}
