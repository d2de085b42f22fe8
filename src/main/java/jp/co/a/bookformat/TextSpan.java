/*
 * Marks the start and end of a range in a buffer, which toString reads as a char array.
 */
package jp.co.a.bookformat;

public final class TextSpan {
    int start;
    int end;
    Object buffer;

    public TextSpan() {
        this.start = 0;
        this.end = 0;
        this.buffer = null;
    }

    /**
     * Shares src's buffer rather than copying it.
     */
    public TextSpan(TextSpan src) {
        this.start = src.start;
        this.end = src.end;
        this.buffer = src.buffer;
    }

    public TextSpan(char[] buf, int st, int en) {
        this.buffer = buf;
        this.start = st;
        this.end = en;
    }

    /**
     * range must hold at least two values: start, then end.
     */
    public TextSpan(char[] buf, int[] range) {
        this.buffer = buf;
        this.start = range[0];
        this.end = range[1];
    }

    public final TextSpan copyFrom(TextSpan other) {
        this.start = other.start;
        this.end = other.end;
        this.buffer = other.buffer;
        return this;
    }

    /**
     * Builds a String from the end minus start chars beginning at start; a null or non-char[]
     * buffer, or a range outside the array, throws.
     */
    @Override
    public final String toString() {
        char[] chars = (char[]) this.buffer;
        int len = this.end - this.start;
        return new String(chars, this.start, len);
    }
}
