/*
 * Opens a legacy book, turns its Shift_JIS body into plain text with side tables for anchors,
 * links, images and the contents mark, and lays that text out into pages of per-char cells. Calls
 * must run in order: open, then reflow, then drawing and the page, link and search queries, most
 * of which return early or -1 until reflow has set ready. A further reflow needs resetState first,
 * and release, called from another thread, makes a running reflow return without publishing pages.
 * The link chosen by findAnchor sits in a static field and is shared by every instance.
 */
package jp.co.a.bookformat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Legacy .book: read through BookReader, laid out into pages of the screen and drawn.
 *
 * <p>File layout (multi-byte values big-endian):
 * <ul>
 * <li>0x000: BookHeader3, 256 bytes. Type "TTTz", flags FLAG_BIT4 and hash = the file size, which
 * verify checks. version is the length of the info block, length is 256 plus the length of the
 * content info (CpKeyHolder.getItem) that follows the info block.</li>
 * <li>0x100: the info block, read by BookHeader2: GlyphHeader (code 0x230 for the layout this
 * viewer lays out, bookMode 1 for vertical writing, flags bit 0 when the book asks for its own
 * fonts), BookHeader4 (dataStart and dataLength locate the body), then the text fields.</li>
 * <li>The body: Shift_JIS text, '\n' ends a paragraph. Marks in braces: {#name} a link target,
 * {&gt;name|text} a link to it, {&lt;|text} a link back, {@url|text} an external link,
 * {!offset,length} an image (PNG bytes at that file offset) on a page of its own, {toc} the start
 * of the contents page.</li>
 * </ul>
 * A position is a char index into the body's text without its marks.
 */
public final class LegacyDotBook {
    private static Logger log = new Logger("LegacyDotBook");

    /** An image stands in the text as this char. */
    private static final char IMAGE = '\uFFFC';

    /** The link last found by findAnchor. */
    private static Link selected = null;

    /**
     * Set by open from the info block and left null when that block cannot be read.
     */
    public BookHeader2 info = null;
    /**
     * Taken by open from bit 0 of the info block's flags; setFixed overrides it.
     */
    public boolean fixed = false;
    public boolean comicFlag = false;
    /**
     * Volatile because release runs on another thread; true only after a reflow has finished, and
     * cleared by resetState and close.
     */
    public volatile boolean ready = false;
    /** 1 when laid out vertically. */
    public int layoutType = 0;
    /**
     * Page count of the last finished reflow, equal to pageStarts.length.
     */
    public int pageMax = 0;
    public int imageCount = 0;
    /**
     * True when parsing left no chars; a body holding only marks such as {#a}{toc} counts as
     * empty.
     */
    public boolean contentEmpty = true;

    private BookReader reader = null;
    private String text = "";
    private char[] chars = new char[0];
    /**
     * Anchor name to the position of the char after it; a repeated name keeps the later position,
     * since HashMap.put replaces.
     */
    private final HashMap<String, Integer> anchors = new HashMap<String, Integer>();
    /**
     * Kept in body order; linkAt returns the first link whose span covers a position.
     */
    private final ArrayList<Link> links = new ArrayList<Link>();
    /** position, file offset and length of each image. */
    private final ArrayList<int[]> images = new ArrayList<int[]>();
    /**
     * Position of the {toc} mark, -1 when absent; with several marks the last one wins.
     */
    private int tocPosition = -1;

    /**
     * Set only by release and cleared only by resetState, so a release before resetState is lost
     * and one after it stops the next reflow.
     */
    private volatile boolean stopRequested = false;
    private final TextStyle style = new TextStyle();
    private final DrawState view = new DrawState();
    /**
     * Ascending start positions, one per page; pageStarts[0] is 0 whenever the text has at least
     * one char.
     */
    private int[] pageStarts = new int[0];
    /** left, top, width and height of each char's cell. */
    private float[] cells = new float[0];
    /**
     * Top-left corner of the next cell in the layout reflow is building; startPage and nextLine
     * reset it.
     */
    private float penX;
    private float penY;

    /**
     * A link mark: its kind char ('>', '<' or '@'), the text between kind and bar (empty for a
     * link back), and the span of its visible text.
     */
    private static final class Link {
        final char kind;
        final String target;
        final TextSpan span;

        Link(char kind, String target, TextSpan span) {
            this.kind = kind;
            this.target = target;
            this.span = span;
        }
    }

    /**
     * Returns 0 when path is a legacy book, else non-zero.
     */
    public int open(String path) {
        try {
            reader = new BookReader(path);
            BookHeader3 header = new BookHeader3(reader);
            int size = (int) reader.length();
            // verify is given the real file size, so a truncated copy of a valid book fails here
            // with 1, as the tests check.
            if (size < BookHeader3.getBlockSize() || header.type == null || header.verify(size, 0) != 0) {
                close();
                return 1;
            }
            // The info block starts right after the header block and header.version gives its
            // length; an unreadable block leaves info null and leads to the return 2 below.
            byte[] block = CpKeyHolder.readBytes(reader, BookHeader3.getBlockSize(), header.version);
            info = (block == null) ? null : new BookHeader2(block);
            // The body range comes from the info block, so the items and images stored before the
            // body are never read here.
            byte[] body = (info == null) ? null
                    : CpKeyHolder.readBytes(reader, info.index.dataStart, info.index.dataLength);
            if (body == null) {
                close();
                return 2;
            }
            // mapCodes rewrites the bytes in place and must run before decoding, since the decoder
            // sees only the rewritten bytes.
            ShiftJisMapper.mapCodes(body);
            // A malformed image mark makes parse throw, which the catch below turns into 3.
            parse(new String(body, "Shift_JIS"));
            fixed = (info.details.flags & 1) != 0;
            return 0;
        } catch (Exception e) {
            log.error("open(" + path + ") failed. " + e.getMessage());
            // Every failure path closes the reader, so a failed open holds no file and leaves
            // ready false.
            close();
            return 3;
        }
    }

    /**
     * Copies the body into text, dropping marks and recording what they stand for against
     * out.length(), the position the next visible char will get; every position therefore counts
     * chars without marks.
     */
    private void parse(String body) {
        StringBuilder out = new StringBuilder();
        ParseState state = new ParseState();
        state.limit = body.length();
        while (state.pos < state.limit) {
            char c = body.charAt(state.pos++);
            // Only '{' with a later '}' starts a mark; an unclosed '{' is copied as a plain char,
            // and marks do not nest, since the first '}' ends one.
            state.mark = (c == '{') ? body.indexOf('}', state.pos) : -1;
            if (state.mark < 0) {
                out.append(c);
                continue;
            }
            // The text between the braces, e.g. ">far|FAR" for {>far|FAR}; pos then moves past the
            // '}'.
            String mark = body.substring(state.pos, state.mark);
            state.pos = state.mark + 1;
            // An empty mark {} gets the kind ' ' and falls to the last branch, which keeps it as
            // text.
            char kind = mark.length() > 0 ? mark.charAt(0) : ' ';
            int bar = mark.indexOf('|');
            if (kind == '#') {
                // The anchor takes the position of the char that follows it: in "ab{#x}cd" anchor
                // x is 2, the 'c'.
                anchors.put(mark.substring(1), out.length());
            } else if (mark.equals("toc")) {
                tocPosition = out.length();
            } else if (kind == '!') {
                // {!1748,60} gives offset 1748 and length 60; a mark without a comma or with a
                // non-number throws.
                String[] range = mark.substring(1).split(",");
                images.add(new int[] {out.length(), Integer.parseInt(range[0].trim()), Integer.parseInt(range[1].trim())});
                // The image holds exactly one position, so the page and cell tables treat it like
                // any char.
                out.append(IMAGE);
            } else if ((kind == '>' || kind == '<' || kind == '@') && bar > 0) {
                int start = out.length();
                // The link's visible text joins the output and its span covers it: {>far|FAR} at
                // the start spans 0 to 3 with target far.
                out.append(mark.substring(bar + 1));
                links.add(new Link(kind, mark.substring(1, bar), new TextSpan(null, start, out.length())));
            } else {
                // Unknown marks stay in the text with their braces, so they are laid out and drawn
                // as ordinary chars.
                out.append('{').append(mark).append('}');
            }
        }
        text = out.toString();
        chars = text.toCharArray();
        for (Link link : links) {
            // The spans were made before chars existed, so their buffer is filled in once the
            // final array is built.
            link.span.buffer = chars;
        }
        contentEmpty = chars.length == 0;
    }

    /**
     * reflow and drawPage both build paints here, so measured widths and drawn glyphs use the same
     * typeface and size; reflow must have set style first.
     */
    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(style.fontRegular);
        paint.setTextSize(style.fontSize);
        return paint;
    }

    /** Moves the pen to the next line or column; false when the page is full. */
    private boolean nextLine() {
        Rect r = style.bounds;
        // Vertical: the pen goes back to the top and one column to the left; the page is full once
        // that column's left edge passes the left margin.
        if (layoutType == 1) {
            penY = r.top + style.marginTop;
            penX -= style.lineSpacing;
            return penX >= r.left + style.marginLeft;
        }
        penX = r.left + style.marginLeft;
        penY += style.lineSpacing;
        // At SCREEN 320x470 and scale 2, lines sit at y 20, 50, ... 410: moving to 410 passes
        // since 440 <= 450, moving to 440 fails since 470 > 450, so a page holds 14 lines.
        return penY + style.lineSpacing <= r.bottom - style.marginBottom;
    }

    private void startPage(ArrayList<Integer> starts, int position) {
        // Puts the pen on the first line: the top margin and the left margin, or vertically the
        // rightmost column, e.g. x 270 for a 320-wide rect with margin 20 and line spacing 30.
        starts.add(position);
        Rect r = style.bounds;
        penX = (layoutType == 1) ? r.right - style.marginRight - style.lineSpacing : r.left + style.marginLeft;
        penY = r.top + style.marginTop;
    }

    /**
     * Lays the body out into pages of rect at a text size that grows with fontScale; wmode 1 is
     * vertical (columns top to bottom, right to left), else horizontal.
     */
    public void reflow(Rect rect, float fontScale, int wmode) {
        // Only wmode 1 gives vertical; any other value, such as the -1 the tests pass, lays out
        // horizontally.
        layoutType = (wmode == 1) ? 1 : 0;
        style.bounds.set(rect);
        style.fontRegular = FontLoader.getDefaultTypeface();
        // Size follows the shorter side: a 320x470 rect at scale 2 gives 320 / 32 * 2 = 20, so
        // line spacing 30 and margins 20.
        style.fontSize = Math.min(rect.width(), rect.height()) / 32f * fontScale;
        style.lineSpacing = style.fontSize * 1.5f;
        // The margin is the font size cut to an int and is the same on all four sides.
        int margin = (int) style.fontSize;
        style.marginLeft = style.marginTop = style.marginRight = style.marginBottom = margin;
        // Overflow edges for text; images use the same inner area.
        float right = rect.right - margin;
        float bottom = rect.bottom - margin;
        Paint paint = newPaint();
        ArrayList<Integer> starts = new ArrayList<Integer>();
        // Four floats per char, as setBox and box index them; a stopped reflow drops this array
        // unpublished.
        float[] boxes = new float[chars.length * 4];
        boolean vertical = layoutType == 1;
        boolean pageOpen = false;
        int images = 0;
        for (int i = 0; i < chars.length; i++) {
            // Returns with ready, cells and pageStarts untouched; after resetState that means
            // ready false and no pages.
            if (stopRequested) {
                return;
            }
            char c = chars[i];
            // an image takes a page of its own
            if (!pageOpen || (c == IMAGE && starts.get(starts.size() - 1) < i)) {
                // A page opens at the first char, after an image, after a newline that filled the
                // page, and at an image not already first on its page; "Before" + image + "After"
                // gives starts 0, 6 and 7.
                startPage(starts, i);
                pageOpen = true;
            }
            if (c == IMAGE) {
                // The image's box is the whole area inside the margins, and closing the page makes
                // the next char start a fresh one.
                images++;
                pageOpen = false;
                setBox(boxes, i, rect.left + margin, rect.top + margin, right - rect.left - margin, bottom - rect.top - margin);
                continue;
            }
            if (c == '\n') {
                // A newline gets an empty box at the pen and stays on its page even when that page
                // fills; the next char then opens the next page.
                setBox(boxes, i, penX, penY, 0, 0);
                pageOpen = nextLine();
                continue;
            }
            // A vertical cell is a whole column wide and one font size high; a horizontal one is
            // the glyph's measured width and one line high.
            float width = vertical ? style.lineSpacing : paint.measureText(chars, i, 1);
            float height = vertical ? style.fontSize : style.lineSpacing;
            // Wrapping is tried only on overflow; when nextLine reports a full page, this char
            // becomes the first of a new one.
            if ((vertical ? penY + height > bottom : penX + width > right) && !nextLine()) {
                startPage(starts, i);
            }
            setBox(boxes, i, penX, penY, width, height);
            if (vertical) {
                penY += height;
            } else {
                penX += width;
            }
        }
        // ready is written last, so by its volatile write a thread that sees it true also sees
        // these new tables.
        cells = boxes;
        pageStarts = new int[starts.size()];
        for (int i = 0; i < pageStarts.length; i++) {
            pageStarts[i] = starts.get(i);
        }
        pageMax = pageStarts.length;
        imageCount = images;
        ready = true;
    }

    private static void setBox(float[] boxes, int index, float left, float top, float width, float height) {
        boxes[index * 4] = left;
        boxes[index * 4 + 1] = top;
        boxes[index * 4 + 2] = width;
        boxes[index * 4 + 3] = height;
    }

    /** Where in the body the page after this one starts. */
    private int pageEnd(int page) {
        // The last page runs to the end of the text.
        return (page + 1 < pageMax) ? pageStarts[page + 1] : chars.length;
    }

    private RectF box(int index) {
        float left = cells[index * 4];
        float top = cells[index * 4 + 1];
        // Only width and height are stored, so right and bottom are rebuilt here.
        return new RectF(left, top, left + cells[index * 4 + 2], top + cells[index * 4 + 3]);
    }

    /** Makes a running reflow stop early; called from another thread. */
    public void release() {
        // Only sets the flag; pages and ready stay as they are, and the flag lasts until
        // resetState.
        stopRequested = true;
    }

    public void resetState() {
        // The parsed text and cells stay; the next reflow overwrites the cells it needs.
        stopRequested = false;
        ready = false;
        pageStarts = new int[0];
        pageMax = 0;
        imageCount = 0;
    }

    public void setViewport(float zoom, float x, float y) {
        view.zoom = zoom;
        view.scrollX = x;
        view.scrollY = y;
    }

    public void setRect(Rect rect) {
        view.clipBounds.set(rect);
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Draws the page at the viewport's zoom and offset, within the rect.
     */
    public void drawPage(Canvas canvas, int page) {
        // Nothing is drawn before a finished reflow or for a page out of range.
        if (!ready || page < 0 || page >= pageMax) {
            return;
        }
        int end = pageEnd(page);
        canvas.save();
        // Translate, then clip, so the clip rect is taken in scrolled coordinates; the white fill
        // covers just that area, and the scale applied last zooms only the page content.
        canvas.translate(view.scrollX, view.scrollY);
        canvas.clipRect(view.clipBounds);
        canvas.drawColor(Color.WHITE);
        canvas.scale(view.zoom, view.zoom);
        Paint paint = newPaint();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Each char is drawn alone in its own cell; newlines are skipped and image positions go to
        // drawImage.
        for (int i = pageStarts[page]; i < end; i++) {
            RectF cell = box(i);
            if (chars[i] == IMAGE) {
                drawImage(canvas, i, cell);
            } else if (chars[i] != '\n') {
                // Chars inside any link span are drawn blue and underlined.
                boolean link = linkAt(i) != null;
                paint.setColor(link ? Color.BLUE : Color.BLACK);
                paint.setUnderlineText(link);
                float width = paint.measureText(chars, i, 1);
                // Centers the ascent-to-descent band in the cell; ascent is negative, so
                // subtracting it moves down from the band's top to the baseline.
                float baseline = cell.top + (cell.height() - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
                // The glyph is centered across its cell, which keeps it in the middle of a
                // vertical column.
                canvas.drawText(chars, i, 1, cell.left + (cell.width() - width) / 2, baseline, paint);
            }
        }
        canvas.restore();
    }

    /**
     * Reads and decodes the PNG again on every draw and recycles it afterwards, so nothing is
     * cached; a read or decode failure leaves the cell blank.
     */
    private void drawImage(Canvas canvas, int position, RectF cell) {
        for (int[] image : images) {
            byte[] bytes = (image[0] == position) ? CpKeyHolder.readBytes(reader, image[1], image[2]) : null;
            Bitmap bitmap = (bytes == null) ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                // Fits the image inside the cell without changing its aspect ratio and centers it:
                // 100x100 in a 280x430 cell scales by 2.8 to 280x280 at left 20, top 95.
                float scale = Math.min(cell.width() / bitmap.getWidth(), cell.height() / bitmap.getHeight());
                float width = bitmap.getWidth() * scale;
                float height = bitmap.getHeight() * scale;
                float left = cell.left + (cell.width() - width) / 2;
                float top = cell.top + (cell.height() - height) / 2;
                canvas.drawBitmap(bitmap, null, new RectF(left, top, left + width, top + height), new Paint(Paint.FILTER_BITMAP_FLAG));
                bitmap.recycle();
            }
        }
    }

    /**
     * Linear scan over half-open spans: a link spanning 0 to 3 covers positions 0, 1 and 2.
     */
    private Link linkAt(int position) {
        for (Link link : links) {
            if (link.span.start <= position && position < link.span.end) {
                return link;
            }
        }
        return null;
    }

    /** Where in the body the page starts, or -1. */
    public int pageToPosition(int page) {
        return (ready && page >= 0 && page < pageMax) ? pageStarts[page] : -1;
    }

    /** The page that holds the body position, or -1. */
    public int positionToPage(int position) {
        // Walks the starts until the next page begins after position; a position past the text end
        // lands on the last page. With starts 0, 120, 250, position 130 gives page 1.
        if (!ready || position < 0 || pageMax == 0) {
            return -1;
        }
        int page = 0;
        while (page + 1 < pageMax && pageStarts[page + 1] <= position) {
            page++;
        }
        return page;
    }

    /**
     * Returns the link under the point (screen coordinates at zoom 1) on that page, or null, and
     * remembers it.
     */
    public TextSpan findAnchor(Point point, int page) {
        // Cleared first, so a miss also forgets an earlier hit; the field is static and so shared
        // by every book.
        selected = null;
        if (!ready || page < 0 || page >= pageMax) {
            return null;
        }
        int end = pageEnd(page);
        // Tests the point against the layout cells directly, with no viewport zoom or scroll
        // applied, and only against this page's chars.
        for (int i = pageStarts[page]; i < end; i++) {
            Link link = linkAt(i);
            if (link != null && box(i).contains(point.x, point.y)) {
                selected = link;
                return link.span;
            }
        }
        return null;
    }

    /**
     * The page of the remembered internal link's target, -3 for a link back, or another negative
     * value for any other link.
     */
    public int getJumpTarget() {
        Link link = selected;
        if (link == null) {
            return -1;
        }
        // -3 for a link back, -2 for an external link or an anchor name the book lacks, else the
        // anchor's page, which is -1 when no reflow has finished.
        if (link.kind == '<') {
            return -3;
        }
        Integer position = (link.kind == '>') ? anchors.get(link.target) : null;
        return (position == null) ? -2 : positionToPage(position);
    }

    /** The remembered external link's address, or null. */
    public String getLinkUrl() {
        Link link = selected;
        return (link != null && link.kind == '@') ? link.target : null;
    }

    public static void closeLink() {
        // Static, so it drops the selection for every book at once.
        selected = null;
    }

    /** The next page after fromPage whose text holds target, or -1. */
    public int findTextPage(String target, int fromPage) {
        // The search begins at the first char of the page after fromPage, so a match on fromPage
        // itself is skipped; when fromPage is the last page the result is -1 at once.
        int start = pageToPosition(fromPage + 1);
        if (start < 0 || target.length() == 0) {
            return -1;
        }
        // Searches the parsed text, so the words inside marks are not found but link text is; the
        // first match after start decides the page.
        int found = text.indexOf(target, start);
        return (found < 0) ? -1 : positionToPage(found);
    }

    /** The contents page, or -1 when the book has none. */
    public int getContentsPage() {
        return (tocPosition < 0) ? -1 : positionToPage(tocPosition);
    }

    public void close() {
        // Drops the reader and ready but keeps the parsed text; readBytes returns null for a null
        // reader, so images would draw nothing afterwards.
        if (reader != null) {
            reader.close();
            reader = null;
        }
        ready = false;
    }
}
