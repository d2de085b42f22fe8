/*
 * Robolectric tests that build books with LegacyBookWriter, ComicBookWriter and SampleBooks, store
 * them in a temporary shelf folder and open them through the provider paths the viewer uses.
 * startSession sets up a fresh shelf and file accessor before each test. The tests cover open's
 * refusals, reflow at several sizes and both directions, drawing, links, the contents mark and
 * search, the key holder helpers, byte mapping, the raw accessor and DotBookStore's position
 * packing. Native graphics mode gives real text measuring and real pixels, which the page counts
 * and pixel checks depend on.
 */
package jp.co.a.bookformat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;

import bookshelf.ViewerStart;
import jp.co.welrirel.gpapps.external.error.ExternalException;
import jp.co.welrirel.gpapps.external.manager.GcmFileAccessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The legacy engine and its key holder, reading books through the bookshelf's provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LegacyDotBookTest {
    /**
     * At scale 2 this gives font size 20, line spacing 30 and margins 20, so text lines start at y
     * 20, 50, 80 and an image cell is 280 by 430.
     */
    private static final Rect SCREEN = new Rect(0, 0, 320, 470);
    private File folder;

    @Before
    public void startSession() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File shelf = Files.createTempDirectory("shelf").toFile();
        folder = new File(shelf, "books");
        folder.mkdirs();
        // The shelf is set up before the accessor session, and ContentFileReader gets the accessor
        // last, so books stored below are read through it.
        ViewerStart.setUpShelf(context, shelf);
        GcmFileAccessor accessor = new GcmFileAccessor();
        accessor.startSession(context, ViewerStart.AUTHORITY, "books", new byte[] {1, 2, 3}, 1);
        ContentFileReader.setup(accessor, context);
    }

    /** The path the viewer hands over for a file of the content. */
    private String store(String name, byte[] bytes) throws Exception {
        Files.write(new File(folder, name).toPath(), bytes);
        // The path form the viewer hands over; the file lands in folder and is reached through the
        // provider.
        return "gcm/!/books/" + name;
    }

    /**
     * Numbers each opened book's file, so the books of one test never overwrite each other.
     */
    private int opened = 0;

    private LegacyDotBook open(byte[] bytes) throws Exception {
        LegacyDotBook book = new LegacyDotBook();
        // Fails the test at once when open returns anything but 0.
        assertEquals(0, book.open(store("book" + (++opened) + ".book", bytes)));
        return book;
    }

    private static String lines(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Every line ends in a newline, so each one starts a new line of the layout.
            text.append("This is line number ").append(i).append(" of the body.\n");
        }
        return text.toString();
    }

    @Test
    public void openRefusesWhatIsNotALegacyBook() throws Exception {
        LegacyDotBook book = new LegacyDotBook();
        // A new-format comic, 600 zero bytes and a missing file must all be refused.
        assertNotEquals(0, book.open(store("comic.book", SampleBooks.comic())));
        assertNotEquals(0, book.open(store("garbage.book", new byte[600])));
        assertNotEquals(0, book.open("gcm/!/books/missing.book"));
        byte[] cut = SampleBooks.legacy();
        // Ten bytes fewer make the file size differ from the hash in its header.
        assertNotEquals("the header's size check", 0, book.open(store("cut.book", java.util.Arrays.copyOf(cut, cut.length - 10))));
        LegacyDotBook sample = open(SampleBooks.legacy());
        assertEquals(0x230, sample.info.details.code);
        assertEquals(0, sample.info.details.bookMode);
        assertFalse(sample.fixed);
        // fixed follows bit 0 of the info block flags; the vertical setting does not touch
        // layoutType, which only reflow sets.
        assertTrue(open(new LegacyBookWriter().vertical().fixed().write("x")).fixed);
    }

    @Test
    public void reflowFollowsSizeAndDirectionAndKeepsPositions() throws Exception {
        LegacyDotBook book = open(new LegacyBookWriter().write(lines(60)));
        // Scale 1.5 gives font size 15, scale 2.5 below gives 25, so the same text needs more
        // pages.
        book.reflow(SCREEN, 1.5f, -1);
        assertTrue(book.ready);
        assertEquals(0, book.layoutType);
        int small = book.pageMax;
        // A text position survives reflow: at new sizes or direction it falls within its new
        // page's range. The check reads the page after it, so the position must not land on the
        // last page, where pageToPosition gives -1.
        int position = book.pageToPosition(small / 2);
        // Clears ready and the stop flag before each further reflow.
        book.resetState();
        book.reflow(SCREEN, 2.5f, -1);
        assertTrue(book.pageMax > small);
        int page = book.positionToPage(position);
        assertTrue(book.pageToPosition(page) <= position && position < book.pageToPosition(page + 1));

        book.resetState();
        book.reflow(SCREEN, 2.5f, 1);
        assertEquals(1, book.layoutType);
        page = book.positionToPage(position);
        assertTrue(book.pageToPosition(page) <= position && position < book.pageToPosition(page + 1));

        // a short text: horizontal it fills the top line, vertical the right column
        LegacyDotBook text = open(new LegacyBookWriter().write("WWWWWWWW"));
        // At font 20 the eight glyphs fill the top line from x 20, while nothing reaches the lower
        // area.
        text.reflow(SCREEN, 2f, -1);
        Bitmap horizontal = draw(text, 0);
        assertTrue(dark(horizontal, 20, 100, 20, 50) > 0);
        assertEquals(0, dark(horizontal, 270, 300, 60, 450));
        text.resetState();
        // Vertically the first column spans x 270 to 300, and eight 20-pixel cells run from y 20
        // to 180.
        text.reflow(SCREEN, 2f, 1);
        Bitmap vertical = draw(text, 0);
        assertTrue(dark(vertical, 270, 300, 60, 180) > 0);
        assertEquals(0, dark(vertical, 20, 260, 20, 450));

        book.resetState();
        // release after resetState keeps the stop flag set, so reflow returns at its first char
        // and ready stays false.
        book.release();
        book.reflow(SCREEN, 2.0f, -1);
        assertFalse("a released reflow stops early", book.ready);
    }

    private static Bitmap draw(LegacyDotBook book, int page) {
        // Zoom 1, no scroll and a clip of the whole screen, so drawn pixels sit at layout
        // coordinates.
        Bitmap bitmap = Bitmap.createBitmap(SCREEN.width(), SCREEN.height(), Bitmap.Config.ARGB_8888);
        book.setViewport(1f, 0, 0);
        book.setRect(SCREEN);
        book.drawPage(new Canvas(bitmap), page);
        return bitmap;
    }

    private static int dark(Bitmap bitmap, int left, int right, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Black text and blue links both have red 0 and white has 255, so a low red value
                // counts as ink.
                if (Color.red(bitmap.getPixel(x, y)) < 100) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void imagesTakePagesOfTheirOwn() throws Exception {
        LegacyBookWriter writer = new LegacyBookWriter();
        String image = writer.image(LegacyBookWriter.png(100, 100, java.awt.Color.RED));
        LegacyDotBook book = open(writer.write("Before" + image + "After"));
        book.reflow(SCREEN, 2f, -1);
        // Before, the image and After each get a page, and the image is on page 1.
        assertEquals(3, book.pageMax);
        assertEquals(1, book.imageCount);
        Bitmap picture = draw(book, 1);
        // The 100x100 image scales to 280x280 at (20, 95), which holds (160, 235) but not (160,
        // 20) in the top margin.
        assertEquals(Color.RED, picture.getPixel(160, 235));
        assertEquals(Color.WHITE, picture.getPixel(160, 20));
    }

    @Test
    public void linksBackLinksAndExternalLinks() throws Exception {
        // at scale 2 on 320 px a line is 30 px high below a 20 px margin
        LegacyDotBook book = open(new LegacyBookWriter().write(
                "{>far|FAR}\n{<|BACK}\n{@mailto:a@localhost|MAIL}\n{>nowhere|LOST}\n" + lines(40) + "{#far}Far away\n"));
        // Link lines start at y 20, 50, 80 and 110, so y 35, 65, 95 and 125 hit FAR, BACK, MAIL
        // and LOST at x 30, inside each word's first char; x 200 lies past these short words.
        book.reflow(SCREEN, 2f, -1);
        assertNull(book.findAnchor(new Point(200, 35), 0));
        // The link chars are all on page 0, so the same point on page 1 finds nothing.
        assertNull(book.findAnchor(new Point(30, 35), 1));
        assertNotNull(book.findAnchor(new Point(30, 35), 0));
        // The far anchor sits at the end of the body, so its page is the last one.
        assertEquals(book.pageMax - 1, book.getJumpTarget());
        assertNull(book.getLinkUrl());
        assertNotNull(book.findAnchor(new Point(30, 65), 0));
        // A link back gives -3 whatever its target.
        assertEquals(-3, book.getJumpTarget());
        assertNotNull(book.findAnchor(new Point(30, 95), 0));
        // An external link has no page, so it gives a negative value other than -3, and its
        // address comes from getLinkUrl.
        assertTrue(book.getJumpTarget() < 0 && book.getJumpTarget() != -3);
        assertEquals("mailto:a@localhost", book.getLinkUrl());
        assertNotNull(book.findAnchor(new Point(30, 125), 0));
        // An internal link to an anchor the body lacks.
        assertTrue("a target that is missing", book.getJumpTarget() < 0 && book.getJumpTarget() != -3);
        // closeLink clears the shared selection, so -1 and no address follow.
        LegacyDotBook.closeLink();
        assertEquals(-1, book.getJumpTarget());
        assertNull(book.getLinkUrl());
    }

    @Test
    public void contentsPageAndSearch() throws Exception {
        // No mark comes before {toc}, so its parsed position equals its index in body.
        String body = lines(30) + "{toc}Contents\n" + lines(30) + "NEEDLE\n" + lines(5);
        LegacyDotBook book = open(new LegacyBookWriter().write(body));
        book.reflow(SCREEN, 2f, -1);
        int contents = book.getContentsPage();
        // Thirty lines come first, so the contents page is not page 0.
        assertTrue(contents > 0);
        assertTrue(book.pageToPosition(contents) <= body.indexOf("{toc}"));
        // The search from page 0 starts at page 1 and finds the only NEEDLE; searching from its
        // own page finds no later one.
        int needle = book.findTextPage("NEEDLE", 0);
        assertTrue(needle > contents);
        assertEquals(-1, book.findTextPage("NEEDLE", needle));
        assertEquals(-1, book.findTextPage("HAYSTACK", 0));

        LegacyDotBook none = open(new LegacyBookWriter().write(lines(3)));
        none.reflow(SCREEN, 2f, -1);
        // A body without {toc} has no contents page.
        assertEquals(-1, none.getContentsPage());
    }

    @Test
    public void keyHolderItemsAndShopCheck() throws Exception {
        // Item 1 with the 3 bytes ABC, then item 3 with the single byte P.
        byte[] info = {1, 0, 3, 'A', 'B', 'C', 3, 0, 1, 'P'};
        byte[] out = new byte[8];
        assertEquals(0, CpKeyHolder.getItem(info, 3, 255, out));
        assertEquals('P', out[0]);
        out = new byte[8];
        // max 2 copies only AB and leaves the rest of out zero.
        assertEquals(0, CpKeyHolder.getItem(info, 1, 2, out));
        assertArrayEquals(new byte[] {'A', 'B', 0, 0, 0, 0, 0, 0}, out);
        assertNotEquals(0, CpKeyHolder.getItem(info, 2, 255, out));
        // Item 4 claims 9 bytes but only 1 follows, so it counts as absent.
        assertNotEquals("a cut item", 0, CpKeyHolder.getItem(new byte[] {4, 0, 9, 'x'}, 4, 255, out));
        // The msg pair gives hello, while a name with no pair, shop, gives the empty string.
        char[] text = "id=SHOP01;msg=hello;name=sample".toCharArray();
        assertEquals("hello", CpKeyHolder.getParameter(text, text.length, "msg"));
        assertEquals("", CpKeyHolder.getParameter(text, text.length, "shop"));

        String path = store("sample.book", SampleBooks.legacy());
        ContentInfo about = new ContentInfo();
        assertEquals(0, about.parseFile(path));
        assertEquals("Sample Book (Vol.1)", about.getTitle());
        assertEquals("Taro Yamada", about.getAuthor());
        // Only the shop id that matches the sample's id is allowed; a missing file is refused
        // because its parse fails.
        assertTrue(CpKeyHolder.isBookAllowed(path, "SHOP01"));
        assertFalse(CpKeyHolder.isBookAllowed(path, "SHOP02"));
        assertFalse(CpKeyHolder.isBookAllowed("gcm/!/books/missing.book", "SHOP01"));
    }

    @Test
    public void halfWidthKatakanaIsOneByteBeforeAMappedCode() {
        byte[] text = {(byte) 0xB1, (byte) 0x85, 0x40};
        ShiftJisMapper.mapCodes(text);
        // Only the middle byte is rewritten: the first byte stands alone, so mapping starts a new
        // char at the second.
        assertArrayEquals(new byte[] {(byte) 0xB1, (byte) 0x87, 0x40}, text);
    }

    @Test
    public void rawModeReadsAFileAgainAfterAMissingOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GcmFileAccessor raw = new GcmFileAccessor();
        // A second accessor in another mode, reading files by their plain file path.
        raw.startSession(context, ViewerStart.AUTHORITY, "books", new byte[] {1}, 0x80000001);
        File file = new File(folder, "raw.book");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        byte[] buffer = new byte[4];
        assertEquals(4, raw.getFileParts(context, 0, 4, file.getPath(), buffer, 0));
        try {
            // A missing file must throw ExternalException.
            raw.getFileParts(context, 0, 4, file.getPath() + ".missing", buffer, 0);
            fail("a missing file");
        } catch (ExternalException expected) {
        }
        // The accessor still reads after that failure.
        assertEquals(4, raw.getFileParts(context, 0, 4, file.getPath(), buffer, 0));
    }

    @Test
    public void positionsPackAndUnpackThroughTheStore() throws Exception {
        // DotBookStore keeps the book, mode and page in static fields, which the test sets
        // directly.
        DotBookStore.legacyBook = open(new LegacyBookWriter().write(lines(60)));
        DotBookStore.comicMode = false;
        DotBookStore.legacyBook.reflow(SCREEN, 2f, -1);
        DotBookStore.currentPosition = 3;
        // Packed as the text position in the high 32 bits and the page in the low 32: page 3
        // starting at position p gives p shifted left by 32, plus 3.
        long packed = DotBookStore.getPosition();
        assertEquals(DotBookStore.legacyBook.pageToPosition(3), packed >>> 32);
        assertEquals(3, packed & 0xFFFFFFFFL);
        DotBookStore.legacyBook.resetState();
        DotBookStore.legacyBook.reflow(SCREEN, 1.5f, -1);
        // After a reflow at another size the stored text position, not the old page number,
        // decides the page.
        assertEquals(DotBookStore.legacyBook.positionToPage((int) (packed >>> 32)), DotBookStore.pageFromPosition(packed));
        // High bits all set mark an unknown text position, so the page in the low bits, 2, is
        // used.
        assertEquals("an unknown text position falls back to the page", 2, DotBookStore.pageFromPosition(0xFFFFFFFF00000002L));
        // With an unknown text position, a page value of 0xFFFF gives page 0.
        assertEquals(0, DotBookStore.pageFromPosition(0xFFFFFFFF0000FFFFL));
        // Clears the static book so later tests start without it.
        DotBookStore.legacyBook = null;
    }
}
