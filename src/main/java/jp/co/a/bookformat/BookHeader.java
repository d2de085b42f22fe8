/*
 * A plain holder of nine public int fields with no methods and no checks; code elsewhere fills
 * them in and reads them back.
 */
package jp.co.a.bookformat;

/**
 * The nine big-endian ints that follow the new-format book's table header.
 */
public final class BookHeader {
    public int magic;
    public int major;
    public int minor;
    public int reserved;
    public int offsetA;
    public int offsetB;
    public int offsetC;
    public int offsetD;
    public int offsetE;
}
