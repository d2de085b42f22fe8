/*
 * Opens an encrypted book container, reads its 360-byte header and entry directory, decrypts table
 * and resource blocks found by tag and series, restores a saved reading position and draws page
 * images onto a Canvas. openFile must come first: openBook fills the FontData directory that
 * loadTable, loadResource and getResource search, and builds every page, sound and thumbnail table
 * from it. setClipRect and a nonzero zoom from setViewport must be set before drawPage, which fits
 * the tiles of one page into the clip rectangle. saveBookMark purges caches, closes the file and
 * clears book. The static cipher is shared by all instances for reading, decrypting and caching.
 */
package jp.co.a.bookformat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BookReader2 {
    private static Logger log = new Logger("NewDotBook");

    /**
     * Shared by every instance, so its checksum state carries across books; openBook resets it at
     * the start of each open.
     */
    public static MediaUtil cipher = new MediaUtil();
    // placeholder for the device key
    private static short[] deviceKey = new short[48];

    private Context context;
    private MetricRecord pageBuffer = new MetricRecord();
    public FontData book = null;
    /**
     * drawPage draws nothing while this is 0, its starting value, so setViewport must be called
     * first.
     */
    private float zoom = 0;
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Stays null until setClipRect; drawPage copies it as the window every tile is fitted into.
     */
    private Rect clipRect = null;

    public static boolean enabled = true;
    /**
     * Added to the page's header index in drawPage after the bounds check, so with the default 1,
     * page 0 reads header entry 1.
     */
    public static int pageOffset = 1;
    public static int margin = 2;

    /**
     * Scans the directory from the last entry backward for tag kind and series, reads entry.size
     * bytes at tableDataOffset plus entry.offset, decrypts them in place and returns a record
     * carrying the entry's extra fields and the data. Returns a reset record when nothing matches,
     * and null only when an exception is thrown.
     */
    private static Record loadTable(FontData font, int kind, int series) {
        try {
            int index = (int) font.entryCount;
            Record record = new Record();
            while (index > 0) {
                --index;
                Entry entry = font.tables[index];
                if (kind != entry.tag || series != entry.series) continue;
                if (entry.size > 0) {
                    byte[] buffer = new byte[entry.size];
                    int ret = cipher.readData(font.reader, (int) (font.tableDataOffset + entry.offset),
                            entry.size, buffer);
                    if (0 == ret) {
                        record.copyFrom(entry.extra);
                        cipher.decrypt(buffer, entry.size);
                        record.data = buffer;
                        return record;
                    }
                }
                // The first match found ends the search even if its size is 0 or its read fails,
                // so earlier entries with the same tag and series are never tried and a reset
                // record is returned.
                break;
            }
            record.reset();
            return record;
        } catch (Exception e) {
            log.error("loadtable: " + e.getMessage());
        }
        return null;
    }

    /**
     * Drops cached media for the three chunk tables and the SOND sections; openBook runs it before
     * rebuilding tables and saveBookMark runs it on close.
     */
    private static void purgeCaches(FontData font) {
        cipher.purgeBookMediaCache(font.pageChunks);
        cipher.purgeBookMediaCache(font.altPageChunks);
        cipher.purgeBookMediaCache(font.thumbChunks);
        cipher.purgeBookDataCache(font.sondSections);
    }

    /**
     * Unlike loadResource, the series is fixed at 1 and a failed read does not stop the scan, so
     * earlier matching entries are still tried. The decrypted length is passed back through
     * size[0], and null means no entry matched or the read failed.
     */
    private static byte[] getResource(FontData font, int kind, int[] size) {
        try {
            int index = (int) font.entryCount;
            while (index > 0) {
                --index;
                Entry entry = font.tables[index];
                if (kind == entry.tag && 1 == entry.series) {
                    byte[] buffer = new byte[entry.size];
                    int ret = cipher.readData(font.reader, (int) (font.resourceDataOffset + entry.offset),
                            entry.size, buffer);
                    if (0 == ret) {
                        cipher.decrypt(buffer, entry.size);
                        size[0] = entry.size;
                        return buffer;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            log.error("getrsrc: " + e.getMessage());
        }
        return null;
    }

    // Packs the characters of a tag into an int, first character in the highest byte
    private static int fourCc(String str) {
        try {
            // The long is cast to int on return, so only the last four characters count; "AB"
            // gives (0x41 << 8) + 0x42 = 0x4142, and a null string throws inside the try and
            // yields 0.
            long code = 0L;
            char[] arr = str.toCharArray();
            for (int i = 0; i < arr.length; ++i) {
                code = (code << 8) + (long) arr[i];
            }
            return (int) code;
        } catch (Exception excepts) {
        }
        return 0;
    }

    /**
     * One fixed file in the app's files directory, used by every book when its own .bm file cannot
     * be opened.
     */
    private String bookmarkPath() {
        String path = context.getFilesDir().getAbsolutePath();
        path = path + "/bookmark";
        return path;
    }

    /**
     * Same search and decrypt as loadTable, but the block is read relative to resourceDataOffset.
     */
    private static Record loadResource(FontData font, int kind, int series) {
        try {
            int index = (int) font.entryCount;
            Record record = new Record();
            while (index > 0) {
                --index;
                Entry entry = font.tables[index];
                if (kind != entry.tag || series != entry.series) continue;
                if (entry.size > 0) {
                    byte[] buffer = new byte[entry.size];
                    int ret = cipher.readData(font.reader, (int) (font.resourceDataOffset + entry.offset),
                            entry.size, buffer);
                    if (0 == ret) {
                        record.copyFrom(entry.extra);
                        cipher.decrypt(buffer, entry.size);
                        record.data = buffer;
                        return record;
                    }
                }
                break;
            }
            record.reset();
            return record;
        } catch (Exception e) {
            log.error("loadrsrc: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads, in order: a short that must equal config.ptE, an int that must be 24, an int that is
     * read and dropped, a byte length below 2048 of 8-byte section pairs, a byte length below
     * 28672 of 14-byte metric records that replace pggpTable, then a length and that many mark
     * bytes. A failed check closes the reader quietly, and only an exception sets bookmark.kind to
     * 0.
     */
    private void loadBookMark(FontData font) {
        int offset = 0;
        BookReader reader = null;
        try {
            String fileName = font.path + ".bm";
            try {
                fileName = font.path + ".bm";
                reader = new BookReader(fileName);
            } catch (Exception openError) {
                try {
                    reader = new BookReader(bookmarkPath());
                } catch (Exception fallbackError) {
                }
            } catch (Throwable error) {
                if (null == reader) {
                    try {
                        reader = new BookReader(bookmarkPath());
                    } catch (Exception fallbackError) {
                    }
                }
                throw error;
            }

            if (reader != null) {
                // A checksum mismatch means the file belongs to another book, so the reader is
                // closed and nothing is loaded.
                short checksum = reader.readShort();
                if (font.config.ptE != checksum) {
                    reader.close();
                } else {
                    int checkSeries = reader.readInt();
                    int size;
                    int vertical;
                    int i;
                    if (24 != checkSeries) {
                        reader.close();
                    } else {
                        font.bookmark.sections = null;
                        size = reader.readInt();
                        font.bookmark.length = 0L;
                        vertical = reader.readInt();
                        // The length is in bytes, so 80 bytes gives 80 / 8 = 10 section pairs;
                        // bytes past a multiple of 8 are read but not parsed.
                        if (vertical >= 2048) {
                            reader.close();
                        } else {
                            byte[] pack = new byte[vertical];
                            reader.read(pack);
                            font.bookmark.length = vertical / 8;
                            font.bookmark.sections = new Pair[(int) font.bookmark.length];

                            Pair section;
                            for (i = 0; i < font.bookmark.length; offset += 8) {
                                section = font.bookmark.sections[i] = new Pair();
                                ByteBuffer buffer = ByteBuffer.wrap(pack, offset, 8);
                                // Masking keeps the big-endian int unsigned, so 0xFFFFFFFF becomes
                                // 4294967295 rather than -1.
                                section.begin = 0xFFFFFFFFL & (long) buffer.getInt();
                                section.finish = 0xFFFFFFFFL & (long) buffer.getInt();
                                ++i;
                            }

                            offset = 0;
                            size = reader.readInt();
                            // 28672 bytes is exactly 2048 records of 14 bytes; a size that is not
                            // a multiple of 14 floors, leaving trailing bytes unparsed.
                            if (size >= 28672) {
                                reader.close();
                            } else {
                                pack = new byte[size];
                                reader.read(pack);
                                font.pggpTable.entries = null;
                                font.pggpTable.entryCount = size / 14;
                                font.pggpTable.entries = new MetricRecord[(int) font.pggpTable.entryCount];

                                for (i = 0; i < font.pggpTable.entryCount; offset += 14) {
                                    MetricRecord metric = font.pggpTable.entries[i] = new MetricRecord();
                                    metric.read(pack, offset, 14);
                                    ++i;
                                }

                                vertical = reader.readInt();
                                byte[] mark = new byte[vertical];
                                reader.read(mark);
                                // A mark of 528 bytes loads as is, one of 260 bytes first sets
                                // scale to 1.2, and any other length is read but ignored.
                                if (vertical == 528) {
                                    font.bookmarkInfo.load(mark);
                                } else if (vertical == 260) {
                                    font.bookmarkInfo.scale = 1.2F;
                                    font.bookmarkInfo.load(mark);
                                }

                                reader.close();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("loadBookMark: " + e.getMessage());
            // a load that failed part way is undone by the recovery in openBook
            font.bookmark.kind = 0;
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Parses the 360-byte header: format, minOffset and maxOffset big-endian, dataOffset
     * little-endian, nine big-endian BookHeader ints, then little-endian metrics and section
     * offsets, then nameBuffer. Only a T700 format goes on to build tables; it returns true once
     * they are built, and false after closing the reader if a read fails, the format differs or an
     * exception is thrown.
     */
    private boolean openBook(FontData book) {
        cipher.resetChecksum();
        book.reader = new BookReader(book.path);

        byte[] buffer;
        try {
            if (book.reader != null) {
                buffer = new byte[360];
                int ret = cipher.readData(book.reader, 0, 360, buffer);
                if (0 == ret) {
                    ByteBuffer arr = ByteBuffer.wrap(buffer);
                    book.format = arr.getInt();
                    book.minOffset = arr.getInt();
                    book.maxOffset = arr.getInt();
                    arr.order(ByteOrder.LITTLE_ENDIAN);
                    book.dataOffset = arr.getInt();
                    arr.order(ByteOrder.BIG_ENDIAN);
                    book.head = new BookHeader();
                    BookHeader head = book.head;
                    head.magic = arr.getInt();
                    head.major = arr.getInt();
                    head.minor = arr.getInt();
                    head.reserved = arr.getInt();
                    head.offsetA = arr.getInt();
                    head.offsetB = arr.getInt();
                    head.offsetC = arr.getInt();
                    head.offsetD = arr.getInt();
                    head.offsetE = arr.getInt();
                    arr.order(ByteOrder.LITTLE_ENDIAN);
                    // ascender and descender are each read twice, so the second pair of ints is
                    // what remains.
                    book.ascender = arr.getInt();
                    book.descender = arr.getInt();
                    book.ascender = arr.getInt();
                    book.descender = arr.getInt();
                    book.lineGap = arr.getInt();
                    book.entryCount = arr.getInt();
                    book.tableDataOffset = arr.getInt();
                    book.mediaDataOffset = arr.getInt();
                    book.resourceDataOffset = arr.getInt();
                    book.entryTableOffset = arr.getInt();
                    book.minLsb = arr.getInt();
                    book.maxLsb = arr.getInt();
                    book.unitsPerEm = arr.getInt();
                    // 104 bytes have been read by now, so nameBuffer may take up to the remaining
                    // 256; a longer buffer underflows and open fails through the catch.
                    arr.get(book.nameBuffer);
                    if (book.format == fourCc("T700")) {
                        // Mixing runs only when revision is nonzero and checksum is zero; index
                        // steps 28 times, wrapping the key at 48 and the id at its own length.
                        if (book.revision != 0 && book.checksum == 0L) {
                            // Mixes the device id and the key into header bytes 64..91
                            TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
                            char[] deviceId = manager.getDeviceId().toCharArray();
                            int keyLen = deviceKey.length;
                            int idLen = deviceId.length;
                            int index = 0;

                            for (int offset = 64; offset < 92; ++offset) {
                                char mixed = (char) (deviceKey[index % keyLen] ^ deviceId[index % idLen] ^ buffer[offset]);
                                buffer[offset] = (byte) (mixed & 255);
                                ++index;
                            }
                        }

                        // Each directory entry takes 36 bytes: a 4-byte tag, six little-endian
                        // ints, and 8 bytes that are skipped; 10 entries mean 360 bytes at
                        // entryTableOffset.
                        int size = (int) book.entryCount * 36;
                        byte[] pack = new byte[size];
                        ret = cipher.readData(book.reader, (int) book.entryTableOffset, size, pack);
                        if (0 == ret) {
                            purgeCaches(book);
                            int tableOffset = 0;
                            book.tables = new Entry[(int) book.entryCount];

                            int i;
                            for (i = 0; i < book.entryCount; ++i) {
                                book.tables[i] = new Entry();
                                Entry entry = book.tables[i];
                                ByteBuffer entryData = ByteBuffer.wrap(pack, tableOffset, 36);
                                byte[] names = new byte[4];
                                entryData.get(names);
                                // names[0] lands in the lowest byte while fourCc puts the first
                                // character highest, so a tag matches only when the file stores
                                // its characters in reverse order.
                                entry.tag = (int) ((long) ((names[3] << 24) + (names[2] << 16) + (names[1] << 8) + (names[0] << 0)) & 4294967295L);
                                entryData.order(ByteOrder.LITTLE_ENDIAN);
                                entry.series = entryData.getInt();
                                entry.offset = entryData.getInt();
                                entry.size = entryData.getInt();
                                entry.extra = new Record();
                                Record extra = entry.extra;
                                extra.kind = entryData.getInt();
                                extra.width = entryData.getInt();
                                extra.height = entryData.getInt();
                                extra.data = null;
                                extra.extra = null;
                                tableOffset += 36;
                            }

                            try {
                                int[] resourceSize = new int[1];
                                byte[] resource = getResource(book, fourCc("CONF"), resourceSize);
                                if (resource != null) {
                                    book.config = new Settings2(resource);
                                    // A zero in CONF is treated as unset and replaced with the
                                    // default.
                                    if (book.config.dw == 0.0F) {
                                        book.config.dw = 0.83F;
                                    }

                                    if (book.config.dz == 0.0F) {
                                        book.config.dz = 0.83F;
                                    }

                                    if (book.config.ptA == 0) {
                                        book.config.ptA = 192;
                                    }

                                    if (book.config.ratio == 0.0F) {
                                        book.config.ratio = 4.0F;
                                    }
                                }

                                resource = getResource(book, fourCc("INFO"), resourceSize);
                                if (resource != null) {
                                    book.info = new Blob();
                                    // id holds the decrypted INFO length taken from resourceSize.
                                    book.info.id = resourceSize[0];
                                    book.info.bytes = resource;
                                }
                            } catch (Exception e) {
                                log.error("setparams: " + e.getMessage());
                            }

                            Record record;
                            // MPIC and SPIC each supply a series 1 header and a series 2 chunk
                            // table; SPIC serves page numbers of 10000 and up in drawPage.
                            record = loadTable(book, fourCc("MPIC"), 1);
                            book.pageHeader = new HeaderInfo(record);
                            record = loadTable(book, fourCc("MPIC"), 2);
                            book.pageChunks = new ChunkTable(record);
                            record = loadTable(book, fourCc("SPIC"), 1);
                            book.altPageHeader = new HeaderInfo(record);
                            record = loadTable(book, fourCc("SPIC"), 2);
                            book.altPageChunks = new ChunkTable(record);
                            record = loadTable(book, fourCc("SOND"), 1);
                            book.sondSections = new SectionTable(record);
                            record = loadResource(book, fourCc("SSEQ"), 1);
                            book.sseqTable = new GlyphTable2(record);
                            record = loadResource(book, fourCc("VSEQ"), 1);
                            book.vseqTable = new RangeTable(record);
                            record = loadResource(book, fourCc("PGGP"), 1);
                            book.pggpTable = new OffsetTable(record);
                            record = loadResource(book, fourCc("HOTS"), 1);
                            book.hotsTable = new IndexTable(record);
                            record = loadResource(book, fourCc("PGIF"), 1);
                            book.pgifTable = new SizeTable(record);
                            record = loadResource(book, fourCc("EVNT"), 1);
                            book.evntTable = new GlyphTable(record);
                            record = loadTable(book, fourCc("THUM"), 2);
                            book.thumbChunks = new ChunkTable(record);
                            record = loadResource(book, fourCc("TMLK"), 2);
                            book.tmlkTable = new PairTable(record);
                            // Series 2 thumbnails are preferred; when that table is empty both
                            // thumbnails and TMLK links fall back to series 1.
                            if (book.thumbChunks.entryCount == 0L) {
                                record = loadTable(book, fourCc("THUM"), 1);
                                book.thumbChunks = new ChunkTable(record);
                                record = loadResource(book, fourCc("TMLK"), 1);
                                book.tmlkTable = new PairTable(record);
                            }

                            // kind 74 marks a good load; loadBookMark sets it to 0 only on an
                            // exception, which triggers the reset below.
                            book.bookmark.end = book.bookmark.start = (long) book.config.ptC;
                            book.bookmark.kind = 74;
                            loadBookMark(book);
                            if (book.bookmark.kind != 74) {
                                book.bookmark.end = book.bookmark.start = (long) book.config.ptC;
                                book.bookmark.kind = 74;
                                // An exception can come after pggpTable entries were replaced, so
                                // the table is reloaded from the PGGP resource.
                                book.pggpTable.entries = null;
                                record = loadResource(book, fourCc("PGGP"), 1);
                                book.pggpTable = new OffsetTable(record);
                            }

                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (book.reader != null) {
                book.reader.close();
                book.reader = null;
            }

            log.error("open: " + e.getMessage());
            return false;
        }

        // Reached when a read returns nonzero or the format is not T700.
        book.reader.close();
        book.reader = null;
        return false;
    }

    /**
     * Opens the book's .bm file or falls back to bookmarkPath, then packs the header ints, the
     * bookmark table, the section pairs, the metric records and a mark length into local buffers
     * in the layout loadBookMark reads. Bookmark errors are logged, and the caches are still
     * purged, the reader closed and book cleared.
     */
    public final void saveBookMark() {
        if (book != null) {
            if (book.reader != null) {
                int i;
                try {
                    BookReader reader = null;
                    String fileName = book.path + ".bm";

                    try {
                        fileName = book.path + ".bm";
                        reader = new BookReader(fileName);
                    } catch (Exception openError) {
                        try {
                            reader = new BookReader(bookmarkPath());
                        } catch (Exception fallbackError) {
                            reader = null;
                        }
                    } catch (Throwable error) {
                        if (null == reader) {
                            try {
                                reader = new BookReader(bookmarkPath());
                            } catch (Exception fallbackError) {
                                ;
                            }
                        }
                        throw error;
                    }

                    if (reader != null) {
                        // One 16-byte scratch buffer is reused, each header value written at index
                        // 0.
                        byte pack[] = (new byte[16]);
                        ByteBuffer bb = ByteBuffer.wrap(pack);
                        bb.putShort(0, book.config.ptE);
                        reader.reset();
                        bb.putInt(0, 24);
                        reader.reset();

                        {
                            Table table = book.bookmark;
                            // 24 bytes: start and end ints, four single-byte fields, offset and
                            // length ints, and a zero int.
                            byte buf[] = (new byte[24]);
                            ByteBuffer bb2 = ByteBuffer.wrap(buf);
                            bb2.putInt((int) table.start);
                            bb2.putInt((int) table.end);
                            bb2.put(table.kind);
                            bb2.put(table.format);
                            bb2.put(table.mode);
                            bb2.put(table.align);
                            bb2.putInt((int) table.offset);
                            bb2.putInt((int) table.length);
                            bb2.putInt(0);
                            reader.reset();
                        }

                        // Byte length of the pairs, so 10 sections give 80, matching
                        // loadBookMark's 8-byte stride.
                        bb.putInt(0, (int) book.bookmark.length * 8);
                        reader.reset();

                        for (i = 0; i < book.bookmark.length; ++i) {
                            Pair pair = book.bookmark.sections[i];
                            {
                                byte buf2[] = (new byte[8]);
                                ByteBuffer bb3 = ByteBuffer.wrap(buf2);
                                bb3.putInt((int) pair.begin);
                                bb3.putInt((int) pair.finish);
                                reader.reset();
                            }
                        }

                        bb.putInt(0, (int) book.pggpTable.entryCount * 14);
                        reader.reset();

                        for (i = 0; i < book.pggpTable.entryCount; ++i) {
                            MetricRecord record = book.pggpTable.entries[i];
                            {
                                byte buf3[] = (new byte[14]);
                                ByteBuffer bb4 = ByteBuffer.wrap(buf3);
                                bb4.putInt(record.left);
                                bb4.putInt(record.top);
                                bb4.putInt(record.right);
                                bb4.putInt(record.bottom);
                                bb4.putInt(record.advance);
                                bb4.putInt(record.bearing);
                                bb4.putInt(record.flags);
                                reader.reset();
                            }
                        }

                        // 528 is the mark length loadBookMark loads without changing scale.
                        bb.putInt(0, 528);
                        reader.reset();
                        book.bookmarkInfo.reset();
                        reader.reset();

                        reader.close();
                    }
                } catch (Exception e) {
                    log.error("saveBookMark: " + e.getMessage());
                }

                // This runs after the try, so even after a logged exception the caches are purged
                // and the file closed.
                purgeCaches(book);
                book.reader.close();
                book.reader = null;
            }

            // Cleared even when the reader was already null, so drawPage after this has no book.
            this.book = null;
        }
    }

    /**
     * zoom only gates drawing in drawPage; offsetX and offsetY shift every drawn tile.
     */
    public final void setViewport(float zoom, float offsetX, float offsetY) {
        this.zoom = zoom;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Page numbers of 10000 and up select the SPIC tables, so 10003 is alt page 3. The header
     * entry gives a first chunk index and a grid of columns by rows; chunks are taken in
     * consecutive order row by row, each decoded, scaled by sampling to fit the whole grid into
     * the clip rectangle, centred and drawn in its cell.
     */
    public final void drawPage(Canvas canvas, int pageNumber) {
        int entryIndex;
        ChunkTable lookupTable[] = new ChunkTable[1];
        int headerIndex;
        HeaderInfo header;
        if (pageNumber >= 10000) {
            pageNumber -= 10000;
            header = book.altPageHeader;
            // An index past entryCount leaves headerIndex at -1 and the page draws nothing.
            headerIndex = pageNumber * book.altPageHeader.entriesPerPage;
            if (headerIndex >= book.altPageHeader.entryCount) {
                headerIndex = -1;
            } else {
                lookupTable[0] = book.altPageChunks;
            }
        } else {
            header = book.pageHeader;
            headerIndex = pageNumber * book.pageHeader.entriesPerPage;
            if (headerIndex >= book.pageHeader.entryCount) {
                headerIndex = -1;
            } else {
                lookupTable[0] = book.pageChunks;
            }
        }

        if (headerIndex >= 0) {
            headerIndex = headerIndex + pageOffset;
            SubEntry subEntry = header.entries[headerIndex];
            entryIndex = (int) subEntry.chunkIndex;
            int horizontal = subEntry.columns;
            int vertical = subEntry.rows;
            if (0 != horizontal && 0 != vertical && 0.0F != zoom) {
                // These sizes only place the provisional destination, which is replaced once a
                // chunk's bounds are decoded.
                short height = lookupTable[0].entries[entryIndex].height;
                short width = lookupTable[0].entries[entryIndex].width;
                Rect window = clipRect;
                Rect destination = new Rect();
                Rect source = new Rect();

                for (int i = 0; i < vertical; ++i) {
                    for (int j = 0; j < horizontal; ++j) {
                        destination = new Rect();
                        destination.left = (int) ((float) j * (float) width - offsetX);
                        destination.top = (int) ((float) i * (float) height - offsetY);
                        destination.right = destination.left + (int) lookupTable[0].entries[entryIndex].width;
                        destination.bottom = destination.top + (int) lookupTable[0].entries[entryIndex].height;
                        byte[] bytes = cipher.getBookMedia(book, entryIndex, lookupTable[0]);
                        if (bytes != null) {
                            try {
                                Rect dst = new Rect(window);
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                                int sw = opt.outWidth;
                                int sh = opt.outHeight;
                                // the tiles are fitted as one grid, each drawn in its own cell
                                float ratio = Math.max((float) sw * horizontal / dst.width(), (float) sh * vertical / dst.height());
                                int tileWidth = (int) ((float) sw / ratio);
                                int tileHeight = (int) ((float) sh / ratio);
                                int offx = (dst.width() - tileWidth * horizontal) / 2;
                                int offy = (dst.height() - tileHeight * vertical) / 2;
                                // Clamping keeps the grid at the window's top-left edge when it is
                                // wider or taller than the window.
                                if (offx < 0) {
                                    offx = 0;
                                }

                                if (offy < 0) {
                                    offy = 0;
                                }

                                dst.left += offx + j * tileWidth;
                                dst.top += offy + i * tileHeight;
                                dst.right = dst.left + tileWidth;
                                dst.bottom = dst.top + tileHeight;
                                dst.left += offsetX;
                                dst.top += offsetY;
                                dst.right += offsetX;
                                dst.bottom += offsetY;
                                destination = dst;
                                // The sample size is the ratio floored, so 1.2 gives 1 and 2.7
                                // gives 2; a ratio below 1 floors to 0 and becomes 1.
                                int size = (int) ratio;
                                if (size <= 0) {
                                    size = 1;
                                }

                                opt.inJustDecodeBounds = false;
                                opt.inSampleSize = size;
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                                // A chunk that fails to decode ends the whole page, not only this
                                // tile.
                                if (bitmap == null) {
                                    return;
                                }

                                source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                paint.setColor(Color.BLACK);
                                // The black fill covers the whole window once, at the first tile,
                                // so later tiles draw over it.
                                if (i == 0 && j == 0) {
                                    canvas.drawRect(window, paint);
                                }
                                paint.setFilterBitmap(true);
                                canvas.drawBitmap(bitmap, source, destination, paint);
                                bitmap.recycle();
                            } catch (Exception e) {
                                log.error("drawImgObject " + e.getMessage());
                            }
                        }

                        // Advances even when a chunk's bytes are null, so each later cell keeps
                        // its own chunk.
                        ++entryIndex;
                    }
                }
            }
        }
    }

    public final void setClipRect(Rect window) {
        // Copied, so later changes to the caller's Rect do not move the drawing window.
        clipRect = new Rect(window);
    }

    /**
     * On failure book stays set with a null reader, so a following saveBookMark only clears it.
     */
    public final boolean openFile(String name) {
        book = null;
        book = new FontData();
        book.path = name;
        return openBook(book);
    }
}
