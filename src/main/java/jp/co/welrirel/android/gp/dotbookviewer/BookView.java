/*
 * Keeps a pan offset and zoom scale for one page and turns scroll and pinch deltas into clamped
 * offsets. Each move first passes its delta or focus to DotBookStore.setScrollPosition, then
 * clamps the offset so the scaled page keeps covering the visible area. changePos,
 * changeScaleAndPos and changePosAndInvalidate set needsFullDraw and invalidate, so the next
 * onDraw paints through DotBookStore.drawStock. The Redraw variants render into the slot's page
 * bitmap at once, and onDraw then only copies that bitmap. updatePos moves without drawing. Both
 * setSlotIndex and setPageIndex must receive non-negative values before anything is drawn.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import jp.co.a.bookformat.DotBookStore;
import jp.co.a.bookformat.Logger;

/**
 * Shows one page from a DotBookStore bitmap slot, panned by offsetX/offsetY and zoomed by scale. A
 * pageIndex or slotIndex of -1 means unset, and onDraw then draws nothing.
 */
public final class BookView extends View {
    private static final Logger log = new Logger("BookView");
    private int pageIndex = -1;
    private int slotIndex = -1;
    /**
     * Zoom factor applied to the store's page width and render height; 1.0 draws the page at its
     * unscaled size.
     */
    private float scale = 1.0F;
    /**
     * Top-left corner of the visible area in scaled-page pixels; the move methods clamp it at zero
     * before the far-edge check.
     */
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    /**
     * True when the offsets or scale changed since the page bitmap was last rendered; while it is
     * set, onDraw uses drawStock instead of the cached bitmap.
     */
    private boolean needsFullDraw = false;

    public BookView(Context context) {
        super(context);
    }

    /**
     * Returns the larger of screen width and render height, so a width of 720 and a height of 1280
     * give 1280.
     */
    static int getMaxScreenDimension() {
        int w = DotBookStore.getScreenWidth();
        int h = DotBookStore.getRenderHeight();
        return w >= h ? w : h;
    }

    /**
     * Returns the view to the unset state; onDraw draws nothing until both indexes are set again.
     */
    public final void reset() {
        this.pageIndex = -1;
        this.slotIndex = -1;
        this.scale = 1.0F;
        this.offsetX = 0.0F;
        this.offsetY = 0.0F;
        this.needsFullDraw = false;
    }

    final void changePos(float dx, float dy) {
        // Does nothing when the store already holds this exact delta, so repeated identical events
        // cause no extra redraw.
        if (DotBookStore.scrollX != dx || DotBookStore.scrollY != dy) {
            log.verbose("changePos()");
            DotBookStore.setScrollPosition(dx, dy);
            int viewHeight = DotBookStore.screenHeight;
            int pageWidth = DotBookStore.getScreenWidth();
            int pageHeight = DotBookStore.getRenderHeight();
            int scaledWidth = (int) (pageWidth * this.scale);
            int scaledHeight = (int) (pageHeight * this.scale);
            // Subtracting makes the content follow the finger: a positive dx lowers offsetX.
            float newX = this.offsetX - dx;
            float newY = this.offsetY - dy;
            int left = (int) newX;
            int top = (int) newY;
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            // Pulls top back so top plus the view height does not pass the bottom of the scaled
            // page. With scaledHeight 2000, viewHeight 1280 and top 900, the result is 900 - (2180
            // - 2000) = 720. If the scaled page is shorter than the view, the result is negative.
            int clampedTop = top + viewHeight > scaledHeight ? top - (top + viewHeight - scaledHeight) : top;
            // Applies the same far-edge clamp horizontally, using the page width as the visible
            // width.
            this.offsetX = left + pageWidth > scaledWidth ? left - (left + pageWidth - scaledWidth) : left;
            this.offsetY = clampedTop;
            // Forces the next onDraw to render from stock at the new offsets instead of copying
            // the older page bitmap.
            this.needsFullDraw = true;
            this.invalidate();
        }
    }

    final void changeScaleAndPos(float focusX, float focusY, float newScale) {
        log.verbose("changeScaleAndPos()");
        log.debug("CSA in " + this.needsFullDraw + " " + this);
        // Skips the update only when the focus and the store's zoom both match the new values.
        if (DotBookStore.scrollX != focusX || DotBookStore.scrollY != focusY || DotBookStore.zoomOffset != newScale) {
            DotBookStore.setScrollPosition(focusX, focusY);
            DotBookStore.zoomOffset = newScale;
            int scaledWidth = (int) (DotBookStore.getScreenWidth() * this.scale);
            int scaledHeight = (int) (DotBookStore.getRenderHeight() * this.scale);
            // The ratio is relative to the current scale, so a zoom from 2.0 to 3.0 gives 1.5.
            float ratio = newScale / this.scale;
            int newWidth = (int) (scaledWidth * ratio);
            int newHeight = (int) (scaledHeight * ratio);
            // Example: with offsetX 100, focusX 200 and ratio 1.5, anchorX is 300 and left becomes
            // 100 + (450 - 300) = 250. The page point under the finger stays 200 pixels from the
            // left edge.
            int anchorX = (int) (this.offsetX + focusX);
            int anchorY = (int) (this.offsetY + focusY);
            // keep the focus point at the same place on screen while zooming
            int left = (int) this.offsetX + ((int) (anchorX * ratio) - anchorX);
            int top = (int) this.offsetY + ((int) (ratio * anchorY) - anchorY);
            if (left < 0) {
                left = 0;
            }
            if (top < 0) {
                top = 0;
            }
            // Clamps against the device screen size. With newWidth 1080, screenWidth 720 and left
            // 500, 580 is less than 720, so left becomes 360.
            int clampedLeft = newWidth - left < DotBookStore.screenWidth ? newWidth - DotBookStore.screenWidth : left;
            int clampedTop = newHeight - top < DotBookStore.screenHeight ? newHeight - DotBookStore.screenHeight : top;
            // Scale is replaced only after the sizes above have been computed from the old value.
            this.scale = newScale;
            this.offsetX = clampedLeft;
            this.offsetY = clampedTop;
            this.needsFullDraw = true;
            log.debug("CSA call Inval. poOX = " + this.offsetX + " : posOY = " + this.offsetY);
            this.invalidate();
            log.debug("CSA out " + this.needsFullDraw);
        }
    }

    /**
     * A new slot always starts unzoomed at the top-left. pageIndex is kept.
     */
    public final void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
        this.scale = 1.0F;
        this.offsetY = 0.0F;
        this.offsetX = 0.0F;
    }

    public final void setPageIndex(int pageIndex, boolean preload) {
        // With preload, the store fetches the bitmap for the current slot, but the result is not
        // kept here, so setSlotIndex should come first.
        this.pageIndex = pageIndex;
        if (preload) {
            DotBookStore.getPageBitmap(this.slotIndex, pageIndex);
        }
    }

    /**
     * Tests whether a horizontal move by dx stays inside the scaled page. Direction 0 checks only
     * the left edge (left > 0), direction 1 checks only the right edge, and any other value
     * returns true. Example: pageWidth 720, scale 2, offsetX 700 and dx 0 give left 700, and 1420
     * < 1440, so direction 1 returns true.
     */
    final boolean canScroll(float dx, int direction) {
        int pageWidth = DotBookStore.getScreenWidth();
        int scaledWidth = (int) (pageWidth * this.scale);
        int left = (int) (this.offsetX - dx);
        return (left > 0 || direction != 0) && (pageWidth + left < scaledWidth || direction != 1);
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * Same clamping as changePos, but it always runs. It renders into the store's page bitmap at
     * once and clears needsFullDraw, so onDraw only blits that bitmap. postInvalidate lets it run
     * off the UI thread.
     */
    final void changePosAndRedraw(float dx, float dy) {
        log.verbose("changePosWithReDraw()");
        DotBookStore.setScrollPosition(dx, dy);
        int viewHeight = DotBookStore.screenHeight;
        int pageWidth = DotBookStore.getScreenWidth();
        int pageHeight = DotBookStore.getRenderHeight();
        int scaledWidth = (int) (pageWidth * this.scale);
        int scaledHeight = (int) (pageHeight * this.scale);
        float newX = this.offsetX - dx;
        float newY = this.offsetY - dy;
        int left = (int) newX;
        int top = (int) newY;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int clampedTop = top + viewHeight > scaledHeight ? top - (viewHeight + top - scaledHeight) : top;
        this.offsetX = left + pageWidth > scaledWidth ? left - (pageWidth + left - scaledWidth) : left;
        this.offsetY = clampedTop;
        // Renders at the offsets just clamped, so it must come after the clamp. The bitmap is then
        // copied as-is by onDraw.
        DotBookStore.drawPage(DotBookStore.getPageBitmap(this.slotIndex, this.pageIndex), this.pageIndex,
                this.offsetX, this.offsetY, this.scale);
        this.needsFullDraw = false;
        this.postInvalidate();
    }

    /**
     * Uses the same focus-preserving zoom and clamp as changeScaleAndPos but skips the
     * unchanged-input check. It then renders into the page bitmap at once, as changePosAndRedraw
     * does.
     */
    final void changeScaleAndPosAndRedraw(float focusX, float focusY, float newScale) {
        log.verbose("changeScaleAndPosWithReDraw()");
        DotBookStore.setScrollPosition(focusX, focusY);
        DotBookStore.zoomOffset = newScale;
        int scaledWidth = (int) (DotBookStore.getScreenWidth() * this.scale);
        int scaledHeight = (int) (DotBookStore.getRenderHeight() * this.scale);
        float ratio = newScale / this.scale;
        int newWidth = (int) (scaledWidth * ratio);
        int newHeight = (int) (scaledHeight * ratio);
        int anchorX = (int) (this.offsetX + focusX);
        int anchorY = (int) (this.offsetY + focusY);
        // keep the focus point at the same place on screen while zooming
        int left = (int) this.offsetX + ((int) (anchorX * ratio) - anchorX);
        int top = (int) this.offsetY + ((int) (ratio * anchorY) - anchorY);
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int clampedLeft = newWidth - left < DotBookStore.screenWidth ? newWidth - DotBookStore.screenWidth : left;
        int clampedTop = newHeight - top < DotBookStore.screenHeight ? newHeight - DotBookStore.screenHeight : top;
        this.scale = newScale;
        this.offsetX = clampedLeft;
        this.offsetY = clampedTop;
        DotBookStore.drawPage(DotBookStore.getPageBitmap(this.slotIndex, this.pageIndex), this.pageIndex,
                this.offsetX, this.offsetY, this.scale);
        this.needsFullDraw = false;
        this.postInvalidate();
    }

    /**
     * Multiplies the larger of page width and render height by the scale; a 720x1280 page at scale
     * 1.5 gives 1920.
     */
    final int getScaledSize() {
        int w = DotBookStore.getScreenWidth();
        int h = DotBookStore.getRenderHeight();
        return (int) ((w >= h ? w : h) * this.scale);
    }

    /**
     * Applies the same clamped pan as changePos but neither sets needsFullDraw nor invalidates, so
     * the caller must trigger a draw for the change to show.
     */
    final void updatePos(float dx, float dy) {
        log.verbose("changePosWithReDraw()");
        DotBookStore.setScrollPosition(dx, dy);
        int viewHeight = DotBookStore.screenHeight;
        int pageWidth = DotBookStore.getScreenWidth();
        int pageHeight = DotBookStore.getRenderHeight();
        int scaledWidth = (int) (pageWidth * this.scale);
        int scaledHeight = (int) (pageHeight * this.scale);
        float newX = this.offsetX - dx;
        float newY = this.offsetY - dy;
        int left = (int) newX;
        int top = (int) newY;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int clampedTop = top + viewHeight > scaledHeight ? top - (top + viewHeight - scaledHeight) : top;
        this.offsetX = left + pageWidth > scaledWidth ? left - (left + pageWidth - scaledWidth) : left;
        this.offsetY = clampedTop;
    }

    /**
     * Same as changePos without the unchanged-position check.
     */
    final void changePosAndInvalidate(float dx, float dy) {
        log.verbose("changePos()");
        DotBookStore.setScrollPosition(dx, dy);
        int viewHeight = DotBookStore.screenHeight;
        int pageWidth = DotBookStore.getScreenWidth();
        int pageHeight = DotBookStore.getRenderHeight();
        int scaledWidth = (int) (pageWidth * this.scale);
        int scaledHeight = (int) (pageHeight * this.scale);
        float newX = this.offsetX - dx;
        float newY = this.offsetY - dy;
        int left = (int) newX;
        int top = (int) newY;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        int clampedTop = top + viewHeight > scaledHeight ? top - (top + viewHeight - scaledHeight) : top;
        this.offsetX = left + pageWidth > scaledWidth ? left - (left + pageWidth - scaledWidth) : left;
        this.offsetY = clampedTop;
        this.needsFullDraw = true;
        this.invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        log.debug("nDraw in " + this.needsFullDraw + " " + this);
        // If either index is negative, only super.onDraw runs.
        if (this.pageIndex >= 0 && this.slotIndex >= 0) {
            if (!this.needsFullDraw) {
                Bitmap bitmap = DotBookStore.getPageBitmap(this.slotIndex, this.pageIndex);
                // A null bitmap from the store leaves this frame empty apart from super.onDraw.
                if (bitmap != null) {
                    // The cached bitmap was rendered with the offsets and scale already applied,
                    // so it is drawn unscaled at the origin.
                    canvas.drawBitmap(bitmap, 0.0F, 0.0F, null);
                    log.debug("nDraw ReDraw " + this.needsFullDraw);
                }
            } else {
                DotBookStore.drawStock(canvas, this.offsetX, this.offsetY, this.scale);
                // Cleared after drawing, so later frames copy the page bitmap until another move
                // sets the flag again.
                this.needsFullDraw = false;
                log.debug("nDraw stockDraw ox = " + this.offsetX + " : oy = " + this.offsetY);
            }
        }
    }
}
