/*
 * A package-visible pair of short height and width values, both 0 by default.
 */
package jp.co.a.bookformat;

public final class ShortPair {
    short height = 0;
    short width = 0;
}
