/*
 * Holds text style settings: a range, bounds, five typefaces, five FixedColor values, and many
 * spacing, offset, color, flag, margin and padding values. copyFrom overwrites one style with
 * another while keeping its own range, bounds and color objects. clone makes a copy that owns
 * fresh ones.
 */
package jp.co.a.bookformat;

import android.graphics.Rect;
import android.graphics.Typeface;

public final class TextStyle implements Cloneable {
    /**
     * The range, bounds and FixedColor objects belong to this style; copyFrom writes into them and
     * clone replaces them.
     */
    TextSpan range = new TextSpan();
    Rect bounds = new Rect(0, 0, 0, 0);
    /**
     * The regular, bold and italic faces start as Typeface.SERIF; the fallback and custom faces
     * start null.
     */
    Typeface fontRegular = Typeface.SERIF;
    Typeface fontBold = Typeface.SERIF;
    Typeface fontItalic = Typeface.SERIF;
    Typeface fontFallback = null;
    Typeface fontCustom = null;
    FixedColor shadow = new FixedColor(0, 0, 0);
    FixedColor outline = new FixedColor(0, 0, 0);
    FixedColor glow = new FixedColor(0, 0, 0);
    FixedColor border = new FixedColor(0, 0, 0);
    FixedColor padding = new FixedColor(0, 0, 0);
    int alignment = 0;
    /**
     * The size and the four spacing values start at 10.0f; the other float fields start at 0.
     */
    float fontSize = 10.0f;
    float lineSpacing = 10.0f;
    float charSpacing = 10.0f;
    float paraSpacing = 10.0f;
    float indent = 10.0f;
    float shadowX = 0.0f;
    float shadowY = 0.0f;
    float shadowRadius = 0.0f;
    float outlineWidth = 0.0f;
    float glowRadius = 0.0f;
    float offsetX = 0.0f;
    float offsetY = 0.0f;
    float skewX = 0.0f;
    float skewY = 0.0f;
    float scaleX = 0.0f;
    float scaleY = 0.0f;
    float rotation = 0.0f;
    float opacity = 0.0f;
    int colorA = 0;
    int colorB = 0;
    int colorC = 0;
    int colorD = 0;
    boolean bold = false;
    boolean italic = false;
    boolean underline = false;
    boolean strike = false;
    boolean smallCaps = false;
    byte verticalAlign = 0;
    int leading = 0;
    boolean hidden = false;
    int marginTop = 0;
    int marginBottom = 0;
    int marginLeft = 0;
    int marginRight = 0;
    int paddingTop = 0;
    int paddingBottom = 0;
    int paddingLeft = 0;
    int paddingRight = 0;
    int borderWidth = 0;
    int borderStyle = 0;
    int columns = 0;
    boolean wrap = false;
    boolean justify = false;

    /**
     * Copies every field in place. range, bounds and the five colors are updated through their own
     * fields instead of being replaced, so anything holding those objects from this style sees the
     * new values. Typefaces and the range's buffer end up shared with src. A field added to the
     * class must also be copied here.
     */
    public final void copyFrom(TextStyle src) {
        this.range.start = src.range.start;
        this.range.end = src.range.end;
        this.range.buffer = src.range.buffer;
        this.bounds.left = src.bounds.left;
        this.bounds.top = src.bounds.top;
        this.bounds.right = src.bounds.right;
        this.bounds.bottom = src.bounds.bottom;
        this.fontRegular = src.fontRegular;
        this.fontBold = src.fontBold;
        this.fontItalic = src.fontItalic;
        this.fontFallback = src.fontFallback;
        this.fontCustom = src.fontCustom;
        this.shadow.red = src.shadow.red;
        this.shadow.green = src.shadow.green;
        this.shadow.blue = src.shadow.blue;
        this.outline.red = src.outline.red;
        this.outline.green = src.outline.green;
        this.outline.blue = src.outline.blue;
        this.glow.red = src.glow.red;
        this.glow.green = src.glow.green;
        this.glow.blue = src.glow.blue;
        this.border.red = src.border.red;
        this.border.green = src.border.green;
        this.border.blue = src.border.blue;
        this.padding.red = src.padding.red;
        this.padding.green = src.padding.green;
        this.padding.blue = src.padding.blue;
        this.alignment = src.alignment;
        this.fontSize = src.fontSize;
        this.lineSpacing = src.lineSpacing;
        this.charSpacing = src.charSpacing;
        this.paraSpacing = src.paraSpacing;
        this.indent = src.indent;
        this.shadowX = src.shadowX;
        this.shadowY = src.shadowY;
        this.shadowRadius = src.shadowRadius;
        this.outlineWidth = src.outlineWidth;
        this.glowRadius = src.glowRadius;
        this.offsetX = src.offsetX;
        this.offsetY = src.offsetY;
        this.skewX = src.skewX;
        this.skewY = src.skewY;
        this.scaleX = src.scaleX;
        this.scaleY = src.scaleY;
        this.rotation = src.rotation;
        this.opacity = src.opacity;
        this.colorA = src.colorA;
        this.colorB = src.colorB;
        this.colorC = src.colorC;
        this.colorD = src.colorD;
        this.bold = src.bold;
        this.italic = src.italic;
        this.underline = src.underline;
        this.strike = src.strike;
        this.smallCaps = src.smallCaps;
        this.verticalAlign = src.verticalAlign;
        this.leading = src.leading;
        this.hidden = src.hidden;
        this.marginTop = src.marginTop;
        this.marginBottom = src.marginBottom;
        this.marginLeft = src.marginLeft;
        this.marginRight = src.marginRight;
        this.paddingTop = src.paddingTop;
        this.paddingBottom = src.paddingBottom;
        this.paddingLeft = src.paddingLeft;
        this.paddingRight = src.paddingRight;
        this.borderWidth = src.borderWidth;
        this.borderStyle = src.borderStyle;
        this.columns = src.columns;
        this.wrap = src.wrap;
        this.justify = src.justify;
    }

    /**
     * super.clone copies every field shallowly. Then range, bounds and the five colors are
     * replaced by new objects built from the originals, so changes to them on the copy don't reach
     * this style. Typefaces stay shared.
     */
    @Override
    public final Object clone() {
        try {
            TextStyle copy = (TextStyle) super.clone();
            // The TextSpan copy constructor keeps the same buffer reference, so both styles'
            // ranges point at one buffer.
            copy.range = new TextSpan(this.range);
            // Rect's copy constructor copies the four coordinates into a new Rect.
            copy.bounds = new Rect(this.bounds);
            copy.fontRegular = this.fontRegular;
            copy.shadow = new FixedColor(this.shadow);
            copy.outline = new FixedColor(this.outline);
            copy.glow = new FixedColor(this.glow);
            copy.border = new FixedColor(this.border);
            copy.padding = new FixedColor(this.padding);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable; it is rethrown as an
            // error.
            throw new InternalError(e.getMessage());
        }
    }
}
