/*
 * Holds parser counters, two TextSpans and a context object.
 */
package jp.co.a.bookformat;

public final class ParseState implements Cloneable {
    int level = 0;
    int limit = 0;
    int mark = 0;
    int pos = 0;
    TextSpan current = new TextSpan();
    TextSpan saved = new TextSpan();
    int flags = 0;
    Object context = null;

    @Override
    public final Object clone() {
        try {
            // The shallow copy shares context. current and saved get new TextSpans holding the
            // same start, end and buffer, so changing the copy's spans leaves the original's
            // alone.
            ParseState copy = (ParseState) super.clone();
            copy.current = new TextSpan();
            copy.current.copyFrom(current);
            copy.saved = new TextSpan();
            copy.saved.copyFrom(saved);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }
}
