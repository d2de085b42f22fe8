/*
 * Two long fields filled from signed 32-bit values by PairTable.
 */
package jp.co.a.bookformat;

public final class Pair2 {
    public long low;
    public long high;
}
