/*
 * Assembles a legacy book byte for byte: settings and content info items are collected first,
 * image calls store PNGs and return marks holding their final file offsets, and write lays out
 * header, info block, items, images and body in that order. Image offsets are counted from the
 * item and image sizes at the time of the call, so every item must be added before the first image
 * and write must come last. All header ints are big-endian, as ByteBuffer writes by default.
 */
package jp.co.a.bookformat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.imageio.ImageIO;

/**
 * Writes legacy books in the layout LegacyDotBook describes. Set the key block and items first,
 * then add images (each call returns its mark for the body), then write the body.
 */
public final class LegacyBookWriter {
    static final Charset SJIS = Charset.forName("Shift_JIS");
    /**
     * 164 + 560 + 768 = 1492 bytes; written as the info block length, so open reads exactly this
     * much after the 256-byte header.
     */
    private static final int INFO_LENGTH = 164 + 560 + 768;

    private String keyText = "";
    private int bookMode = 0;
    private boolean fixed = false;
    private final ByteArrayOutputStream items = new ByteArrayOutputStream();
    private final ByteArrayOutputStream images = new ByteArrayOutputStream();

    public LegacyBookWriter keyBlock(String text) {
        keyText = text;
        return this;
    }

    public LegacyBookWriter vertical() {
        bookMode = 1;
        return this;
    }

    public LegacyBookWriter fixed() {
        fixed = true;
        return this;
    }

    /** Adds a content info item: 1 title, 2 author, 3 publisher, 4 description. */
    public LegacyBookWriter item(int id, String value) {
        byte[] bytes = value.getBytes(SJIS);
        items.write(id);
        // ByteArrayOutputStream.write keeps only the low eight bits, so these two calls give the
        // length's high and low bytes.
        items.write(bytes.length >> 8);
        items.write(bytes.length);
        items.write(bytes, 0, bytes.length);
        return this;
    }

    /** Stores the PNG and returns the body's mark for it. */
    public String image(byte[] png) {
        // The offset this PNG will have once written: with no items and no earlier images it is
        // 256 + 1492 = 1748.
        int offset = 256 + INFO_LENGTH + items.size() + images.size();
        images.write(png, 0, png.length);
        return "{!" + offset + "," + png.length + "}";
    }

    public byte[] write(String body) {
        byte[] text = body.getBytes(SJIS);
        // The body follows the images and ends the file.
        int bodyStart = 256 + INFO_LENGTH + items.size() + images.size();
        int size = bodyStart + text.length;
        ByteBuffer file = ByteBuffer.allocate(size);
        // BookHeader3
        byte[] key = keyText.getBytes(SJIS);
        // The key block text is stored from 0x64 on.
        file.position(0x60 + 4);
        file.put(key);
        file.position(0xd8);
        // The info block length, which open reads back as the header's version.
        file.putInt(INFO_LENGTH);
        file.position(0xf0);
        // Type, the file size for the hash check, the flag value 0x0008 and the length field, 256
        // plus the item bytes; a book whose size changes afterwards fails open.
        file.put("TTTz".getBytes(SJIS));
        file.putInt(size);
        file.putInt(0x0008);
        file.putInt(256 + items.size());
        // info block: GlyphHeader, BookHeader4, text fields
        file.position(256 + 4);
        // The layout code 0x230 that the tests read back as info.details.code, then the flags int
        // whose bit 0 open reads into fixed.
        file.putInt(0x230);
        file.putInt(fixed ? 1 : 0);
        file.position(256 + 74);
        // bookMode 1 marks vertical writing; reflow takes its direction from its own argument, not
        // from this field.
        file.putShort((short) bookMode);
        // Body start and length, the only range open reads the body from.
        file.position(256 + 164 + 12);
        file.putInt(bodyStart);
        file.putInt(text.length);
        // Items sit right after the info block, where the image offsets expect them.
        file.position(256 + INFO_LENGTH);
        file.put(items.toByteArray());
        file.put(images.toByteArray());
        file.put(text);
        return file.array();
    }

    /** A PNG of one solid colour. */
    public static byte[] png(int width, int height, Color color) {
        // TYPE_INT_RGB has no alpha, so every pixel of the PNG is the given colour, opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
