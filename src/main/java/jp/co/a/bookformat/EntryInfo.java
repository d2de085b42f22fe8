/*
 * Six int fields filled from signed 16-bit values by SizeTable.
 */
package jp.co.a.bookformat;

public final class EntryInfo {
    public int code;
    public int column;
    public int row;
    public int width;
    public int height;
    public int padding;
}
