/*
 * Tests opening a text and an image book at their first page or at an auto bookmark, and turning
 * pages with swipes, D-pad keys, the trackball and edge taps. Text books turn one way and vertical
 * and image books the other, so each direction is checked both ways. The last test follows an
 * image book to its end dialog and takes both of its choices.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import bookshelf.BookshelfProvider;
import jp.co.a.bookformat.DotBookStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: opening a book and turning its pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenAndTurnTest {

    @Test
    public void opensTextAndImageBooksAtTheirFirstPage() {
        ViewerDriver text = ViewerDriver.open("legacy");
        assertNotNull(DotBookStore.legacyBook);
        assertEquals(0, text.page());
        assertTrue(DotBookStore.getPageCount() > 3);
        // The page background is white at the corner, and over 200 dark pixels show that text was
        // drawn.
        assertEquals(Color.WHITE, text.screen().getPixel(5, 5));
        assertTrue(text.darkPixels() > 200);
        assertTrue("the fonts open from assets", jp.co.a.bookformat.FontLoader.isLoaded());

        ViewerDriver comic = ViewerDriver.open("comic");
        assertNotNull(DotBookStore.newBook);
        assertEquals(3, DotBookStore.getPageCount());
        assertEquals(0, comic.page());
        // The first comic page is blue at the screen centre.
        assertEquals(Color.rgb(0x1E, 0x88, 0xE5), comic.screen().getPixel(160, 235));
    }

    @Test
    public void opensAtTheAutoBookmark() {
        android.os.Bundle extras = new android.os.Bundle();
        // The "auto bookmark" extra "2" opens the comic at page index 2, the orange page.
        extras.putString("auto bookmark", "2");
        ViewerDriver comic = ViewerDriver.open(ViewerDriver.SHELF, "comic", extras);
        assertEquals(2, comic.page());
        assertEquals(Color.rgb(0xFB, 0x8C, 0x00), comic.screen().getPixel(160, 235));
    }

    /**
     * Sends one trackball event, then lets pending work and the 600 ms page change finish before
     * the page is read.
     */
    private static void trackball(ViewerDriver driver, int action, float x) {
        long now = android.os.SystemClock.uptimeMillis();
        driver.viewer.onTrackballEvent(MotionEvent.obtain(now, now, action, x, 0, 0));
        ViewerDriver.idle();
        ViewerDriver.later(600);
    }

    @Test
    public void swipesKeysTrackballAndEdgeTapsTurnPages() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        // A right-to-left swipe turns forward, a left-to-right one turns back.
        driver.swipe(250, 100);
        assertEquals(1, driver.page());
        driver.swipe(100, 250);
        assertEquals(0, driver.page());
        driver.swipe(170, 160);
        assertEquals("a move of 10 px is no swipe", 0, driver.page());
        driver.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, driver.page());
        driver.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, driver.page());
        // A trackball release turns forward; a move of +0.2 turns back and one of -0.2 forward
        // again.
        trackball(driver, MotionEvent.ACTION_UP, 0);
        assertEquals(1, driver.page());
        trackball(driver, MotionEvent.ACTION_MOVE, 0.2f);
        assertEquals(0, driver.page());
        trackball(driver, MotionEvent.ACTION_MOVE, -0.2f);
        assertEquals(1, driver.page());
        // A tap near the right edge turns forward and one near the left edge turns back.
        driver.tap(310, 300);
        assertEquals(2, driver.page());
        driver.tap(10, 300);
        assertEquals(1, driver.page());
    }

    @Test
    public void verticalBooksTurnTheOtherWay() throws Exception {
        ViewerDriver driver = ViewerDriver.open(jp.co.a.bookformat.SampleBooks.vertical(), null);
        assertTrue(DotBookStore.isVerticalMode());
        // In vertical writing a left-to-right swipe and the left D-pad key turn forward, and a
        // left-edge tap does too.
        driver.swipe(100, 250);
        assertEquals(1, driver.page());
        driver.swipe(250, 100);
        assertEquals(0, driver.page());
        driver.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1, driver.page());
        driver.tap(10, 300);
        assertEquals(2, driver.page());
    }

    @Test
    public void theLastPageOffersTheEndDialog() {
        // image books read right to left
        ViewerDriver driver = ViewerDriver.open("comic");
        assertTrue(DotBookStore.isVerticalMode());
        // Two forward turns reach page index 2, the last of the three.
        driver.key(KeyEvent.KEYCODE_DPAD_LEFT);
        driver.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(2, driver.page());
        // Turning forward on the last page shows the end dialog instead of a page.
        driver.swipe(100, 250);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(end.isShowing());
        // The second item returns to the first page.
        shadowOf(end).clickOnItem(1);
        ViewerDriver.idle();
        assertEquals(0, driver.page());

        driver.key(KeyEvent.KEYCODE_DPAD_LEFT);
        driver.key(KeyEvent.KEYCODE_DPAD_LEFT);
        driver.key(KeyEvent.KEYCODE_DPAD_LEFT);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog shows on the next try; its first item closes the viewer.
        assertTrue(again != end && again.isShowing());
        shadowOf(again).clickOnItem(0);
        ViewerDriver.idle();
        assertTrue(driver.viewer.isFinishing());
    }
}
