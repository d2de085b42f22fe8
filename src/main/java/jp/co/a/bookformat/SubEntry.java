package jp.co.a.bookformat;

/**
 * One HeaderInfo entry. offset and chunkIndex come from signed ints, so they can be negative.
 */
public final class SubEntry {
    public long offset;
    public long chunkIndex;
    public int columns;
    public int rows;
    public int first;
    public int last;
}
