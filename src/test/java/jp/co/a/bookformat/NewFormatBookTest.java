/*
 * Tests the new-format book reader through the DotBookStore statics the viewer uses, then the
 * table constructors, chunk entries, comic position mapping and the back history beneath it. Most
 * tests go through open, which writes a book (and an optional bookmark file) into a temporary
 * shelf, opens an accessor session on it and runs loadBook then layoutBook on a 320 by 470 screen.
 * DotBookStore holds its state in static fields, so tests set and reset legacyBook, newBook,
 * comicMode, spread and layoutMode themselves. The closeBook call at each test's end comes after
 * all reads of the open book.
 */
package jp.co.a.bookformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import bookshelf.ViewerStart;
import jp.co.welrirel.gpapps.external.manager.GcmFileAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The new-format reader as DotbookLoadThread drives it, and the tables and store rules beneath. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewFormatBookTest {

    /** Stores the book (and a bookmark file beside it, if any) and opens it as the viewer does. */
    private static void open(String name, byte[] book, byte[] bookmark) throws Exception {
        // Robolectric gives a real Activity with resources, which the shelf, the accessor and the
        // store all take.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh temporary directory per call keeps books written by earlier tests out of this
        // shelf.
        File shelf = Files.createTempDirectory("shelf").toFile();
        new File(shelf, "comic").mkdirs();
        ViewerStart.setUpShelf(activity, shelf);
        GcmFileAccessor accessor = new GcmFileAccessor();
        // The session covers the "comic" folder made above, so the book must be written inside
        // that folder.
        accessor.startSession(activity, ViewerStart.AUTHORITY, "comic", new byte[] {9}, 1);
        ContentFileReader.setup(accessor, activity);
        // The book is written after the session and reader setup but before loadBook, which reads
        // it by bookPath.
        Files.write(new File(shelf, "comic/" + name).toPath(), book);
        if (bookmark != null) {
            // The bookmark file takes the book's name plus ".bm" in the same folder.
            Files.write(new File(shelf, "comic/" + name + ".bm").toPath(), bookmark);
        }
        DotBookStore.activity = activity;
        DotBookStore.bookPath = "gcm/!/comic/" + name;
        // The screen is 320 by 470, so (160, 235), used by the pixel checks below, is its centre.
        DotBookStore.setScreenSize(320, 470);
        // loadBook must return true and layoutBook must return 0, or every later page check would
        // read an unloaded book.
        assertTrue(DotBookStore.loadBook());
        assertEquals(0, DotBookStore.layoutBook());
        DotBookStore.recycleBitmaps();
        DotBookStore.clearPageBitmapPages();
    }

    @Test
    public void imageBookLoadsCountsAndDrawsEachPage() throws Exception {
        // a key whose checksum has the top bit set
        MediaUtil.updateChecksum("key".getBytes());
        open("pages.book", SampleBooks.comic(), null);
        // Passing null resets the checksum so later tests open their books without this key.
        MediaUtil.updateChecksum(null);
        assertEquals(3, DotBookStore.getPageCount());
        // These are the three page colours SampleBooks.comic writes, in page order.
        int[] colors = {Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xFB, 0x8C, 0x00)};
        for (int page = 0; page < 3; page++) {
            Bitmap bitmap = DotBookStore.getPageBitmap(page, page);
            assertEquals(colors[page], bitmap.getPixel(160, 235));
        }
        DotBookStore.closeBook();
    }

    /** A bookmark file as the reader takes it: one section, one metric, then the last block. */
    private static byte[] bookmark(int lastSize) {
        // 44 bytes of header followed by a 528-byte block, all zero except the fields written
        // below.
        ByteBuffer file = ByteBuffer.allocate(44 + 528);
        // Big-endian by default: a short at offset 0 and six ints at 2 to 25; the test reads the
        // int 9 at offset 18 back as the first section's finish.
        file.putShort((short) 0).putInt(24).putInt(0).putInt(8).putInt(5).putInt(9).putInt(14);
        // The little-endian short 7 at offset 26 comes back as the first entry's left;
        // position(40) skips to the last block.
        file.order(ByteOrder.LITTLE_ENDIAN).putShort((short) 7).position(40);
        // The block size goes at 40, then an int 1 and the name "mark"; the tests pass 528, 260
        // and -1 as that size.
        file.order(ByteOrder.BIG_ENDIAN).putInt(lastSize).putInt(1).put("mark".getBytes());
        return file.array();
    }

    @Test
    public void tiledPagesAndTheBookmarkFile() throws Exception {
        // Two 120-pixel-wide tiles for one page, so the red one should fill the left half and the
        // green one the right.
        byte[] red = LegacyBookWriter.png(120, 320, java.awt.Color.RED);
        byte[] green = LegacyBookWriter.png(120, 320, java.awt.Color.GREEN);
        // Here lastSize 528 matches the block the helper really holds.
        open("tiles.book", new ComicBookWriter().page(red, green).write(), bookmark(528));
        Bitmap page = DotBookStore.getPageBitmap(0, 0);
        assertEquals("the tiles side by side", Color.RED, page.getPixel(80, 235));
        assertEquals(Color.GREEN, page.getPixel(240, 235));
        FontData book = DotBookStore.newBook.book;
        assertEquals(9, book.bookmark.sections[0].finish);
        assertEquals(7, book.pggpTable.entries[0].left);
        assertEquals("mark", book.bookmarkInfo.name);
        DotBookStore.closeBook();

        // A block size of 260 still yields the name, with a scale of 1.2 reported.
        open("older.book", SampleBooks.comic(), bookmark(260));
        assertEquals("mark", DotBookStore.newBook.book.bookmarkInfo.name);
        assertEquals(1.2f, DotBookStore.newBook.book.bookmarkInfo.scale, 0);
        DotBookStore.closeBook();

        // With a block size of -1 the reader drops the whole bookmark, so the table has no
        // entries.
        open("damaged.book", SampleBooks.comic(), bookmark(-1));
        assertEquals("a damaged bookmark is dropped", 0, DotBookStore.newBook.book.pggpTable.entryCount);
        DotBookStore.closeBook();
    }

    @Test
    public void pageCountComesFromTheEntriesDrawPageReads() {
        BookReader2 reader = new BookReader2();
        reader.book = new FontData();
        Record record = new Record();
        // kind is the entry count: six entries of 16 bytes each fill the 96 bytes below.
        record.kind = 6;
        record.width = 2;
        record.data = new byte[6 * 16];
        reader.book.pageHeader = new HeaderInfo(record);
        // With legacyBook null and newBook set, getPageCount takes its count from the new-format
        // reader.
        DotBookStore.legacyBook = null;
        DotBookStore.newBook = reader;
        // entries 1, 3 and 5 start pages; entry 7 would be past the end
        assertEquals(3, DotBookStore.getPageCount());
        // One 16-byte entry gives no page at all.
        record.kind = 1;
        record.data = new byte[16];
        reader.book.pageHeader = new HeaderInfo(record);
        assertEquals(0, DotBookStore.getPageCount());
        // newBook is static, so it is cleared for the tests that follow.
        DotBookStore.newBook = null;
    }

    /**
     * Builds a record whose kind field carries the entry count, over a zeroed data array of the
     * given length.
     */
    private static Record record(int count, int bytes) {
        Record record = new Record();
        record.kind = count;
        record.data = new byte[bytes];
        return record;
    }

    @Test
    public void tablesRefuseCountsTheirDataCannotHold() {
        // Each table accepts two entries in these byte lengths; the same lengths with three
        // entries, or a count of -1, must throw IllegalArgumentException.
        new ChunkTable(record(2, 40));
        new HeaderInfo(record(2, 32));
        new IndexTable(record(2, 88));
        new OffsetTable(record(2, 28));
        Runnable[] tooMany = {
            () -> new ChunkTable(record(3, 40)),
            () -> new HeaderInfo(record(3, 32)),
            () -> new IndexTable(record(3, 88)),
            () -> new OffsetTable(record(3, 28)),
            () -> new ChunkTable(record(-1, 40)),
        };
        for (Runnable table : tooMany) {
            try {
                table.run();
                fail("a count the data cannot hold");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void chunkEntriesKeepTheirFields() {
        ByteBuffer data = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        // Six little-endian fields in 20 bytes: offset 100, size 200, flags 1, a fourth word of
        // 77, width 240 and height 320.
        data.putInt(100).putInt(200).putInt(1).putInt(77).putShort((short) 240).putShort((short) 320);
        Record record = record(1, 0);
        record.data = data.array();
        Chunk chunk = new ChunkTable(record).entries[0];
        assertEquals(100, chunk.offset);
        assertEquals(200, chunk.size);
        assertEquals(1, chunk.flags);
        // The table fills offset, size, flags, width and height, but leaves data null despite the
        // fourth word.
        assertEquals(null, chunk.data);
        assertEquals(240, chunk.width);
        assertEquals(320, chunk.height);
    }

    @Test
    public void comicPositionsAndTheBackHistory() {
        DotBookStore.legacyBook = null;
        DotBookStore.comicMode = true;
        DotBookStore.spread = true;
        // Comic spread mode with layoutMode 2: page 3 maps to position 5, and both getPagePosition
        // and pageFromPosition give 3 back.
        DotBookStore.layoutMode = 2;
        DotBookStore.setPagePosition(3);
        assertEquals(5, DotBookStore.currentPosition);
        assertEquals(3, DotBookStore.getPagePosition());
        assertEquals(3, DotBookStore.pageFromPosition(DotBookStore.getPosition()));
        // With layoutMode 0, page 4 maps to a position that pageFromPosition turns back into 4.
        DotBookStore.layoutMode = 0;
        DotBookStore.setPagePosition(4);
        assertEquals(4, DotBookStore.pageFromPosition(DotBookStore.getPosition()));
        // These flags are static and are reset before the history check and later tests.
        DotBookStore.spread = false;
        DotBookStore.comicMode = false;

        // Eleven pushes into a history that keeps ten: pops return 11 down to 2, and then -1 once
        // it is empty.
        for (long position = 1; position <= 11; position++) {
            DotBookStore.pushAccessHistory(position);
        }
        for (long position = 11; position >= 2; position--) {
            assertEquals(position, DotBookStore.popAccessHistory());
        }
        assertEquals("the oldest was dropped", -1, DotBookStore.popAccessHistory());
    }
}
