/*
 * A long key and four ints, filled from one int and four shorts by RangeTable.
 */
package jp.co.a.bookformat;

public final class Range {
    public long key;
    public int startValue;
    public int endValue;
    public int step;
    public int weight;
}
