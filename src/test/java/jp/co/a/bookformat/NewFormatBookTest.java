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

    @Test
    public void imageBookLoadsCountsAndDrawsEachPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File shelf = Files.createTempDirectory("shelf").toFile();
        new File(shelf, "comic").mkdirs();
        Files.write(new File(shelf, "comic/pages.book").toPath(), SampleBooks.comic());
        ViewerStart.setUpShelf(activity, shelf);
        GcmFileAccessor accessor = new GcmFileAccessor();
        accessor.startSession(activity, ViewerStart.AUTHORITY, "comic", new byte[] {9}, 1);
        ContentFileReader.setup(accessor, activity);
        DotBookStore.activity = activity;
        DotBookStore.bookPath = "gcm/!/comic/pages.book";
        DotBookStore.setScreenSize(320, 470);

        assertTrue(DotBookStore.loadBook());
        assertEquals(0, DotBookStore.layoutBook());
        assertEquals(3, DotBookStore.getPageCount());
        int[] colors = {Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xFB, 0x8C, 0x00)};
        DotBookStore.recycleBitmaps();
        DotBookStore.clearPageBitmapPages();
        for (int page = 0; page < 3; page++) {
            Bitmap bitmap = DotBookStore.getPageBitmap(page, page);
            assertEquals(colors[page], bitmap.getPixel(160, 235));
        }
        DotBookStore.closeBook();
    }

    @Test
    public void pageCountComesFromTheEntriesDrawPageReads() {
        BookReader2 reader = new BookReader2();
        reader.book = new FontData();
        Record record = new Record();
        record.kind = 6;
        record.width = 2;
        record.data = new byte[6 * 16];
        reader.book.hint = new HeaderInfo(record);
        DotBookStore.legacyBook = null;
        DotBookStore.newBook = reader;
        // entries 1, 3 and 5 start pages; entry 7 would be past the end
        assertEquals(3, DotBookStore.getPageCount());
        record.kind = 1;
        record.data = new byte[16];
        reader.book.hint = new HeaderInfo(record);
        assertEquals(0, DotBookStore.getPageCount());
        DotBookStore.newBook = null;
    }

    private static Record record(int count, int bytes) {
        Record record = new Record();
        record.kind = count;
        record.data = new byte[bytes];
        return record;
    }

    @Test
    public void tablesRefuseCountsTheirDataCannotHold() {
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
        data.putInt(100).putInt(200).putInt(1).putInt(77).putShort((short) 240).putShort((short) 320);
        Record record = record(1, 0);
        record.data = data.array();
        Chunk chunk = new ChunkTable(record).entries[0];
        assertEquals(100, chunk.offset);
        assertEquals(200, chunk.size);
        assertEquals(1, chunk.flags);
        assertEquals(null, chunk.data);
        assertEquals(240, chunk.first);
        assertEquals(320, chunk.last);
    }

    @Test
    public void comicPositionsAndTheBackHistory() {
        DotBookStore.legacyBook = null;
        DotBookStore.comicMode = true;
        DotBookStore.spread = true;
        DotBookStore.layoutMode = 2;
        DotBookStore.setPagePosition(3);
        assertEquals(5, DotBookStore.currentPosition);
        assertEquals(3, DotBookStore.getPagePosition());
        assertEquals(3, DotBookStore.pageFromPosition(DotBookStore.getPosition()));
        DotBookStore.layoutMode = 0;
        DotBookStore.setPagePosition(4);
        assertEquals(4, DotBookStore.pageFromPosition(DotBookStore.getPosition()));
        DotBookStore.spread = false;
        DotBookStore.comicMode = false;

        for (long position = 1; position <= 11; position++) {
            DotBookStore.pushAccessHistory(position);
        }
        for (long position = 11; position >= 2; position--) {
            assertEquals(position, DotBookStore.popAccessHistory());
        }
        assertEquals("the oldest was dropped", -1, DotBookStore.popAccessHistory());
    }
}
