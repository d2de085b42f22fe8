/*
 * Parses a fixed-layout header from a byte buffer: a GlyphHeader at the start, then a BookHeader4
 * right after it, then ten Shift_JIS text fields of fixed width (two of 256 bytes, eight of 32).
 * Each part advances a running offset by its own size, so the reads must stay in byte-layout
 * order.
 */
package jp.co.a.bookformat;

public final class BookHeader2 {
  GlyphHeader details;
  BookHeader4 index;
  String bookTitle;
  String description;
  String author;
  String publisher;
  String isbn;
  String edition;
  String category;
  String year;
  String keyword1;
  String keyword2;

  public BookHeader2(byte[] buf) {
    // Any exception, such as a buffer too short for the fixed widths, is swallowed, so the failing
    // field and every later one stay null.
    try {
      int pos = 0;

      details = new GlyphHeader(buf);
      pos += details.offset;

      index = new BookHeader4(buf, pos);
      pos += index.pos;

      bookTitle = new String(buf, pos, 256, "Shift_JIS");
      pos += 256;

      description = new String(buf, pos, 256, "Shift_JIS");
      pos += 256;

      author = new String(buf, pos, 32, "Shift_JIS");
      pos += 32;

      publisher = new String(buf, pos, 32, "Shift_JIS");
      pos += 32;

      isbn = new String(buf, pos, 32, "Shift_JIS");
      pos += 32;

      edition = new String(buf, pos, 32, "Shift_JIS");
      pos += 32;

      category = new String(buf, pos, 32, "Shift_JIS");
      pos += 32;

      year = new String(buf, pos, 32, "Shift_JIS");
      pos += 32;

      keyword1 = new String(buf, pos, 32, "Shift_JIS");
      pos += 32;

      keyword2 = new String(buf, pos, 32, "Shift_JIS");
    } catch (Exception e) {
    }
  }
}
