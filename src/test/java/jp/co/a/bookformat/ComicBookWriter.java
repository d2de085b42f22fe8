/*
 * Builds a new-format image book in memory: page collects each page's PNG tiles, and write lays
 * out the header, a two-entry table, a page list, a chunk list and the image bytes, computing
 * every offset from the section sizes. Header ints, list and chunk data are little-endian; each
 * page entry points at the index of its first chunk, and each chunk at its bytes within the image
 * area.
 */
package jp.co.a.bookformat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes new-format image books as BookReader2 reads them: the 360-byte header, a table of two
 * entries (MPIC 1, the page list, and MPIC 2, the image chunks), their data and the images. A
 * page of several images shows them side by side as tiles.
 */
public final class ComicBookWriter {
    /**
     * One array of tile bytes per page, in page order; a page may have no tiles.
     */
    private final List<byte[][]> pages = new ArrayList<byte[][]>();

    public ComicBookWriter page(byte[]... tiles) {
        pages.add(tiles);
        return this;
    }

    public byte[] write() {
        int count = pages.size();
        int tiles = 0;
        for (byte[][] page : pages) {
            tiles += page.length;
        }
        // page list: entry 0 is skipped (BookReader2.pageOffset), page p is entry p + 1
        ByteBuffer list = ByteBuffer.allocate((count + 1) * 16).order(ByteOrder.LITTLE_ENDIAN);
        // Twenty bytes per tile: offset into the image area, length, two zero ints and the shorts
        // 240 and 320.
        ByteBuffer chunks = ByteBuffer.allocate(tiles * 20).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream media = new ByteArrayOutputStream();
        // Leaves the 16 bytes of entry 0 as zeros.
        list.position(16);
        for (int p = 0, chunk = 0; p < count; p++) {
            byte[][] page = pages.get(p);
            // Sixteen bytes: int 0, the index of the page's first chunk, the tile count, then the
            // shorts 1, 0 and 0; chunk runs on across pages, so two one-tile pages point at chunks
            // 0 and 1.
            list.putInt(0).putInt(chunk).putShort((short) page.length).putShort((short) 1).putShort((short) 0).putShort((short) 0);
            for (byte[] png : page) {
                // Offsets count from the start of the image area, not the file; the header carries
                // where that area begins.
                chunks.putInt(media.size()).putInt(png.length).putInt(0).putInt(0).putShort((short) 240).putShort((short) 320);
                media.write(png, 0, png.length);
                chunk++;
            }
        }
        int tableAt = 360;
        // Table entries are 36 bytes, a four-byte tag and eight ints. For two one-tile pages the
        // list is 48 bytes and the chunks 40, so the list sits at 432, the chunks at 480 and the
        // images at 520.
        int listAt = tableAt + 2 * 36;
        int chunksAt = listAt + list.capacity();
        int mediaAt = chunksAt + chunks.capacity();
        ByteBuffer file = ByteBuffer.allocate(mediaAt + media.size());
        // Bytes 0 to 3 get the type; the header ints start at 52, and the rest of the first 360
        // bytes stays zero.
        file.put("T700".getBytes());
        file.position(16 + 36);
        // From here on every int is little-endian, the table entries included.
        file.order(ByteOrder.LITTLE_ENDIAN);
        file.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        file.putInt(2).putInt(0).putInt(mediaAt).putInt(0).putInt(tableAt);
        file.position(tableAt);
        entry(file, 1, listAt, list.capacity(), count + 1, 1);
        entry(file, 2, chunksAt, chunks.capacity(), tiles, 0);
        // The sections follow one another without gaps, which the offsets computed above rely on.
        file.put(list.array()).put(chunks.array()).put(media.toByteArray());
        return file.array();
    }

    private static void entry(ByteBuffer file, int series, int offset, int length, int kind, int width) {
        // The tag is written in these bytes, the reverse order of the name MPIC.
        file.put(new byte[] {'C', 'I', 'P', 'M'});
        file.putInt(series).putInt(offset).putInt(length).putInt(kind).putInt(width).putInt(0).putInt(0).putInt(0);
    }
}
