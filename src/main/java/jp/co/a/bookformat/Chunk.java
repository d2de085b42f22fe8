package jp.co.a.bookformat;

/**
 * One ChunkTable entry. ChunkTable's parser leaves data null in every entry; MediaUtil caches the
 * loaded bytes there.
 */
public final class Chunk {
    public long offset;
    public long size;
    public long flags;
    public Object data;
    public short width;
    public short height;
}
