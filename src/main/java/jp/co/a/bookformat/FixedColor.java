/*
 * Holds an RGB colour as three channels scaled by 256 and turns it into Android packed ARGB ints.
 * Channels come from 8-bit values, from three shorts read from a buffer in its current byte order,
 * or from another FixedColor, and the accessors mask each to 16 bits and divide by 256.
 */
package jp.co.a.bookformat;

import android.graphics.Color;

import java.nio.ByteBuffer;

public final class FixedColor {
    int blue;
    int green;
    int red;

    public FixedColor(int r, int g, int b) {
        // 200 is stored as 51200, and red() returns it as 200 again.
        this.red = r * 256;
        this.green = g * 256;
        this.blue = b * 256;
    }

    public FixedColor(ByteBuffer stream) {
        // getShort sign-extends, so 0xC800 is stored as -14336; the mask in red() restores 200.
        this.red = (int) stream.getShort();
        this.green = (int) stream.getShort();
        this.blue = (int) stream.getShort();
    }

    public FixedColor(FixedColor c) {
        this.red = c.red;
        this.green = c.green;
        this.blue = c.blue;
    }

    /**
     * Components from 0 to 1 scale to 0 to 255 by truncation, so 0.5 gives 127.
     */
    public static int toArgb(float alpha, float red, float green, float blue) {
        int a = (int) (255.0f * alpha);
        int r = (int) (255.0f * red);
        int g = (int) (255.0f * green);
        int b = (int) (255.0f * blue);
        return Color.argb(a, r, g, b);
    }

    public final int red() {
        return (65535 & this.red) / 256;
    }

    public final int green() {
        return (65535 & this.green) / 256;
    }

    public final int blue() {
        return (65535 & this.blue) / 256;
    }

    /**
     * Alpha is always 255, so the colour is fully opaque.
     */
    public final int toColor() {
        return Color.argb(255, red(), green(), blue());
    }
}
