/*
 * Static helpers for a legacy book's key data. getParameter scans the key block text for a
 * name=value pair, readBytes pulls a byte range out of a book through MediaUtil, and getItem walks
 * the content info records by id. isBookAllowed parses a whole file with ContentInfo and compares
 * the id it reports with a shop id. Apart from the master key, nothing is kept between calls, so
 * each method works only on its arguments.
 */
package jp.co.a.bookformat;

/**
 * Key block and content info of a legacy book.
 *
 * <p>The key block text holds parameters as "name=value" pairs separated by ';'. The content info
 * is a run of items, each an item number (1 byte), a big-endian length (2 bytes) and the bytes.
 */
public final class CpKeyHolder {
    /** The key the bookshelf hands over, or null. */
    private static byte[] masterKey = null;

    public static void setMasterKey(byte[] key) {
        masterKey = key;
    }

    /**
     * Returns the value of name in the first length chars of text, or "" when it is absent.
     */
    public static String getParameter(char[] text, int length, String name) {
        // Only the first length chars count; empty pieces such as the one in "a=1;;b=2" have no
        // '=' and are skipped by the check below.
        String[] pairs = new String(text, 0, length).split(";");
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces without '=' or with an empty name, and the first matching pair
            // wins. Only the name is trimmed: in " msg=hello;msg=x" the name msg gives "hello",
            // and a value is returned untrimmed.
            if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return "";
    }

    /**
     * Returns length bytes of the book from offset, or null when they cannot all be read.
     */
    public static byte[] readBytes(BookReader reader, int offset, int length) {
        if (reader == null || offset < 0 || length < 0) {
            return null;
        }
        byte[] buffer = new byte[length];
        // The buffer is returned only when MediaUtil.readData reports 0; any other result discards
        // it.
        return MediaUtil.readData(reader, offset, length, buffer) == 0 ? buffer : null;
    }

    /**
     * Copies at most max bytes of the item (1 title, 2 author, 3 publisher, 4 description) into
     * out. Returns 0, or 1 when the item is absent.
     */
    public static int getItem(byte[] info, int item, int max, byte[] out) {
        int pos = 0;
        // Each record needs a three-byte head: the id, then the length as two big-endian bytes, so
        // {1, 0, 3, ...} is item 1 with 3 bytes of data.
        while (pos + 3 <= info.length) {
            int id = info[pos] & 0xFF;
            int length = ((info[pos + 1] & 0xFF) << 8) | (info[pos + 2] & 0xFF);
            pos += 3;
            // A length that runs past the end stops the scan, so a cut record and every record
            // after it count as absent and the method returns 1.
            if (pos + length > info.length) {
                break;
            }
            if (id == item) {
                // Copies the smallest of the item length, max and out.length, always starting at
                // out[0], and leaves the rest of out as it was; item 1 of length 3 with max 2
                // fills only out[0] and out[1].
                System.arraycopy(info, pos, out, 0, Math.min(length, Math.min(max, out.length)));
                return 0;
            }
            pos += length;
        }
        return 1;
    }

    /**
     * Purchase check: the book may be read only when its key block names this shop. An unreadable
     * book is not allowed.
     */
    public static boolean isBookAllowed(String bookPath, String shopId) {
        ContentInfo info = new ContentInfo();
        // A parse result other than 0 makes the check false before the id is looked at;
        // String.equals gives false when getId returns null.
        return info.parseFile(bookPath) == 0 && shopId.equals(info.getId());
    }
}
