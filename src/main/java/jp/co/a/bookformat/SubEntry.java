package jp.co.a.bookformat;

/**
 * One HeaderInfo entry. offset and length come from signed ints, so they can be negative.
 */
public final class SubEntry {
    public long offset;
    public long length;
    public int kind;
    public int flags;
    public int first;
    public int last;
}
