package jp.co.a.bookformat;

/**
 * One ChunkTable entry. ChunkTable's parser leaves payload null in every entry.
 */
public final class Chunk {
    public long start;
    public long end;
    public long limit;
    public Object payload;
    public short flags;
    public short kind;
}
