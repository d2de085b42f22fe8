/*
 * Builds the sample books the viewer tests open: a text book with a key block, contents links,
 * external links and a picture; a vertical text book; and a three-page image book of flat colours.
 * The book writers turn markup text and PNG images into book bytes. main writes the legacy and
 * comic samples into a shelf folder, by default stubs/shelf, under "legacy" and "comic".
 */
package jp.co.a.bookformat;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The sample books of stubs/shelf, made by the book writers: "legacy" (a text book) and "comic"
 * (a new-format image book). main(folder) writes them again.
 */
public final class SampleBooks {
    /**
     * The shop id in the key block; the shop check test opens this book with "SHOP01" and with
     * another id.
     */
    static final String SHOP = "SHOP01";

    /**
     * The key block carries the shop id, and items 1 to 4 hold the title, author, publisher and a
     * description.
     */
    static LegacyBookWriter legacyWriter() {
        return new LegacyBookWriter().keyBlock("id=" + SHOP + ";msg=sample;name=sample")
                .item(1, "Sample Book (Vol.1)").item(2, "Taro Yamada").item(3, "Sample Press")
                .item(4, "A short book for the viewer.");
    }

    public static byte[] legacy() {
        LegacyBookWriter writer = legacyWriter();
        // A 120 by 160 red picture, embedded by the writer and turned into markup that goes into
        // the body below.
        String image = writer.image(LegacyBookWriter.png(120, 160, new Color(0xE5, 0x39, 0x35)));
        // {toc} marks the contents page, {>id|text} links to the target {#id}, {@uri|text} links
        // out of the book and {<|text} goes back.
        StringBuilder body = new StringBuilder("{toc}Contents\n{>one|1. The first chapter}\n{>two|2. The picture}\n{>three|3. The end}\n\n");
        body.append("{#one}The first chapter.\n");
        // Forty long lines make the first chapter run over several pages, so page moves and
        // bookmarks have room.
        for (int i = 1; i <= 40; i++) {
            body.append("Line ").append(i).append(" of the first chapter tells a short story. ");
        }
        body.append("\nSee {@http://localhost/sample|the sample site} or {@mailto:reader@localhost|write to us}.\n");
        body.append("{#two}").append(image);
        body.append("{#three}The end. {<|Back to where you came from}\n");
        return writer.write(body.toString());
    }

    /** A text book of a few pages in vertical writing. */
    public static byte[] vertical() {
        StringBuilder body = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            // Sixty numbered sentences in vertical writing make a book of a few pages.
            body.append("\u7e26\u66f8\u304d\u306e\u672c").append(i).append("\u3002");
        }
        return new LegacyBookWriter().vertical().write(body.toString());
    }

    /**
     * Three 240 by 320 pages in blue, green and orange; the tests check these colours at the
     * screen centre.
     */
    public static byte[] comic() {
        return new ComicBookWriter()
                .page(LegacyBookWriter.png(240, 320, new Color(0x1E, 0x88, 0xE5)))
                .page(LegacyBookWriter.png(240, 320, new Color(0x43, 0xA0, 0x47)))
                .page(LegacyBookWriter.png(240, 320, new Color(0xFB, 0x8C, 0x00))).write();
    }

    public static void main(String[] args) throws IOException {
        // The first argument, if any, names the shelf folder.
        File shelf = new File(args.length > 0 ? args[0] : "stubs/shelf");
        new File(shelf, "legacy").mkdirs();
        new File(shelf, "comic").mkdirs();
        Files.write(new File(shelf, "legacy/sample.book").toPath(), legacy());
        Files.write(new File(shelf, "comic/sample.book").toPath(), comic());
    }
}
