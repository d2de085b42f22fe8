/*
 * A mutable record of one IndexTable entry's fields with no logic; bounds starts as its own
 * ShortRect, so a new entry never holds a null rect.
 */
package jp.co.a.bookformat;

/**
 * One IndexTable entry.
 */
public final class IndexEntry {
    public int id;
    public int offset;
    public ShortRect bounds = new ShortRect();
    public int flags;
    public int kind;
    public int reserved;
    public short width;
    public short height;
    public int stride;
    public int extra;
    public int checksum;
}
